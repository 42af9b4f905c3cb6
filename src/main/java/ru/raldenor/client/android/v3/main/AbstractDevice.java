/*
 * Base for devices that describe themselves from their settings and submit work to a shared
 * command queue. Subclasses supply the device type and a support record, and getInfoRecord merges
 * these with fields copied from the settings record. addCommand wraps an action and its parameters
 * in a QueueCommand whose type is the class's simple name, and it refuses while the queue still
 * holds a command of that type. The device service is not a constructor argument; it arrives later
 * through setDeviceService. loadDeviceInfo, onInit and onDestroy are empty hooks for subclasses to
 * override.
 */
package ru.raldenor.client.android.v3.main;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.record.QueueCommand;
import ru.raldenor.client.android.v3.record.config.DeviceInfoRecord;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceType;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.services.DeviceService;

public abstract class AbstractDevice {

    protected DeviceSettingsRecord settingsRecord;
    /**
     * Stays null until setDeviceService is called.
     */
    protected DeviceService deviceService;
    protected CommandQueue commandQueue;
    protected Context context;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public AbstractDevice(Context context, DeviceSettingsRecord settingsRecord, CommandQueue commandQueue) {
        this.settingsRecord = settingsRecord;
        this.commandQueue = commandQueue;
        this.context = context;
    }

     protected abstract DeviceType getDeviceType();

     protected abstract Object getSupportRecord();

     public String getGuid() {
         return settingsRecord.guid;
     }

     public DeviceInfoRecord getInfoRecord() {
         DeviceInfoRecord result = new DeviceInfoRecord();
         result.guid = settingsRecord.guid;
         // Uses the runtime subclass name, while title comes from the configured settings name.
         result.name = this.getClass().getSimpleName();
         result.title = settingsRecord.name;
         result.deviceType = getDeviceType();
         result.devicePortType = settingsRecord.portType;
         result.supportRecord = getSupportRecord();
         result.deviceInfo = settingsRecord.deviceInfo;

         return result;
     }

     /**
      * Returns whatever string the queue's addCommand returns for the new command.
      */
     protected String addCommand(String action, Object parameters) throws ClientException {
         // The check runs before the command is built, so a rejected call leaves the queue
         // unchanged.
         checkNoProgress();

         QueueCommand command = new QueueCommand();
         command.action = action;
         command.type = getCommandType();
         command.request = parameters;

         return this.commandQueue.addCommand(command);
     }

     /**
      * Every instance of the same class shares this type, so two devices of one class also block
      * each other in checkNoProgress unless a subclass overrides this.
      */
     protected String getCommandType() {
         return this.getClass().getSimpleName();
     }

     // Only one queued command per device type may run at a time
     protected void checkNoProgress() throws ClientException {
         if (commandQueue.hasCommandByType(getCommandType())) {
             // The code is null here, unlike the one- and two-argument constructors, which set a
             // code themselves.
             throw new ClientException(null, "Ошибка модуля",
                     "Уже запущена другая команда", "Подождите её завершения и повторите попытку. Если не помогает, перезагрузите программу");
         }
     }


     public void loadDeviceInfo(DeviceSettingsRecord settingsRecord) throws ClientException {

     }

     public void onInit() throws ClientException {

     }

     public void onDestroy() throws  ClientException {

     }

     public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
     }

     public DeviceSettingsRecord getSettingsRecord() {
         return settingsRecord;
     }
}
