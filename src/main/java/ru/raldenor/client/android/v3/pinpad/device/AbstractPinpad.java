/*
 * Base class for bank pinpad devices: it tags the device as a bank pinpad, reads a seller-receipt
 * printing flag from the device config when constructed, and leaves payment, refund, Z-report and
 * short/long reports for subclasses to implement. Optional operations (cancels, document copies,
 * connection check, processing stop) throw ClientException with a message by default, so a
 * subclass overrides only those its hardware supports.
 */
package ru.raldenor.client.android.v3.pinpad.device;

import android.content.Context;

import ru.raldenor.client.android.v3.main.AbstractDevice;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.record.PinpadPayRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.pinpad.record.PinpadSupportRecord;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.services.CommandQueue;

public abstract class AbstractPinpad extends AbstractDevice {
	
	/**
	 * Declared as a Boolean object, but the constructor always assigns true or false, never null.
	 */
	protected Boolean printSellerCheck;

	public AbstractPinpad(Context context, DeviceSettingsRecord deviceRecord, CommandQueue commandQueue) {
		super(context, deviceRecord, commandQueue);
		// True only when the config value is exactly "true"; a missing key or "TRUE" gives false.
		printSellerCheck = "true".equals(deviceRecord.config.get("printSellerCheck"));
	}

	protected DeviceType getDeviceType() {
		return DeviceType.BANK_PINPAD;
	}

	protected abstract PinpadSupportRecord getSupportRecord();

	public abstract String pay(PinpadPayRecord payRecord) throws ClientException;

	/**
	 * Default for unsupported hardware: the caller always receives a ClientException unless a
	 * subclass overrides this.
	 */
	public String cancelPay(PinpadPayRecord payRecord) throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает отмену платежа");
	}

	public abstract String returnPay(PinpadPayRecord payRecord) throws ClientException;

	public String cancelPayOnFail(PinpadPayRecord payRecord) throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает отмену последнего платежа");
	}

	public abstract String reportZ() throws ClientException;

	public abstract String reportShort(PinpadReportRecord reportRecord) throws ClientException;

	public abstract String reportLong(PinpadReportRecord reportRecord) throws ClientException;

	public String copyLastDoc(PinpadReportRecord reportRecord) throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает запрос копии последнего документа");
	}

	public String checkConnection() throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает проверку подключения");
	}

	public String copyDocByDocNumber(PinpadReportRecord reportRecord) throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает запрос копии документа по номеру");
	}

	public String copyDocByReferenceNumber(PinpadReportRecord reportRecord) throws ClientException {
		throw new ClientException("Данный пинпад не поддерживает запрос копии документа по reference number");
	}

	/**
	 * Returns nothing; by default it only throws, telling the user to press cancel on the pinpad
	 * itself.
	 */
	public void processingCancel() throws ClientException {
		throw new ClientException("Данный пинпад не остановку работы пинпада. Нажмите отмену на самом пинпаде.");
	}
}
