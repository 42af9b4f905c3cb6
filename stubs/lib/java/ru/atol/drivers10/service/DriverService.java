/*
 * Stand-in for the fiscal printer driver service app ("Драйвер ККТ", ru.atol.drivers10.service),
 * which no registry serves and which the app binds with the action
 * "ru.atol.drivers10.service.SERVICE". onBind hands out an IFptrService.Stub that answers the JSON
 * tasks the app sends, worked out on the same in-process device (FptrDevice of the files folder)
 * that the driver stand-in reaches, in the envelope {"result":{"error","description"},"data":{..}}.
 * Runs and tests route that action to this class (e.g. Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
package ru.atol.drivers10.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.atol.drivers10.fptr.FptrDevice;
import ru.atol.drivers10.fptr.FptrJsonTasks;

public class DriverService extends Service {

    public static final String ACTION = "ru.atol.drivers10.service.SERVICE";

    private final IFptrService.Stub binder = new IFptrService.Stub() {
        @Override
        public String processJson(String json) {
            return answer(FptrDevice.forDirectory(getFilesDir()), json);
        }

        @Override
        public String getDriverVersion() {
            return "10.0.0 (стенд)";
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static String answer(FptrDevice device, String json) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> envelope = new LinkedHashMap<>();
        try {
            Map<String, Object> data = new FptrJsonTasks(device).process(FptrJsonTasks.parse(json));
            result.put("error", 0);
            result.put("description", "Ошибок нет");
            envelope.put("result", result);
            envelope.put("data", data);
        } catch (FptrDevice.DeviceError e) {
            result.put("error", e.code);
            result.put("description", e.getMessage());
            envelope.put("result", result);
        }
        return FptrJsonTasks.toJson(envelope);
    }
}
