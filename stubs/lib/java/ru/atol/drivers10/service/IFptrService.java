/*
 * Stand-in for the AIDL interface of the fiscal printer driver service app
 * (ru.atol.drivers10.service), which no registry serves. Shaped like AIDL output: Stub is the
 * service-side Binder, Stub.asInterface turns the IBinder handed to onServiceConnected into the
 * interface. Only the calls the app makes are declared; the binder is used in-process, so no
 * cross-process proxy is provided.
 */
package ru.atol.drivers10.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFptrService extends IInterface {

    /** Runs one JSON task; answers {"result":{"error":..,"description":..},"data":{..}}. */
    String processJson(String json) throws RemoteException;

    String getDriverVersion() throws RemoteException;

    abstract class Stub extends Binder implements IFptrService {
        public static final String DESCRIPTOR = "ru.atol.drivers10.service.IFptrService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFptrService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFptrService) {
                return (IFptrService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
