/*
 * Loads and saves the app's settings as a JSON string under key "config.json" in the private
 * SharedPreferences file "kkm". The parsed record is cached in memory after the first read, and
 * every save refreshes that cache. On first start, when no settings have been stored, it runs
 * device discovery and saves the devices it finds.
 */
package ru.raldenor.client.android.v3.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

public class ConfigService {
  protected Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Lazily filled by getSettings and replaced on every save; callers share and may change this
   * same instance.
   */
  private AppSettingsRecord settingsRecord;
  private Context context;

  public ConfigService(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public AppSettingsRecord getSettings() throws IOException {
    if(settingsRecord == null) {
      settingsRecord = readFromFile();
    }
    return settingsRecord;
  }

  private AppSettingsRecord readFromFile() throws IOException {
    SharedPreferences sharedPreferences = context.getSharedPreferences("kkm", Context.MODE_PRIVATE);
    String fileContent = sharedPreferences.getString("config.json", null);
    // A missing or empty value gives a default record instead of a parse error.
    if(StringUtils.isEmpty(fileContent)) {
      return new AppSettingsRecord();
    }
    return Utils.getMapper().readValue(fileContent, AppSettingsRecord.class);
  }

  public void saveSettings(AppSettingsRecord value) throws IOException {
    SharedPreferences sharedPreferences = context.getSharedPreferences("kkm", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    String fileContent = Utils.objToJSON(value);
    editor.putString("config.json", fileContent);
    // commit writes synchronously, so the re-read below sees the new value. The cache becomes a
    // freshly parsed copy, not the instance passed in.
    editor.commit();
    settingsRecord = readFromFile();
  }

  /**
   * First start means the key is absent, not merely empty. The method returns true even when
   * discovery finds nothing; then nothing is saved, so the next call runs discovery again.
   */
  public boolean initDeviceSettingsIfFirstStart(DeviceService deviceService, FindDeviceService findDeviceService) throws IOException {
    SharedPreferences sharedPreferences = context.getSharedPreferences("kkm", Context.MODE_PRIVATE);
    String fileContent = sharedPreferences.getString("config.json", null);
    if(fileContent == null) {
      logger.info("Поиск устройств");
      List<DeviceSettingsRecord> list = findDeviceService.findDevices(deviceService);
      if(list.size() > 0) {
        AppSettingsRecord settingsRecord = getSettings();
        settingsRecord.deviceList = list;
        saveSettings(settingsRecord);
      }
      return true;
    }
    return false;
  }
}
