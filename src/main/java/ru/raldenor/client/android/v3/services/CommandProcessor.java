/*
 * Routes each incoming action request to the code that runs it on a device, choosing by the prefix
 * of the action name after confirming the request belongs to the configured shop. Check-printer,
 * pinpad and kitchen-printer requests look up the device by the request's device guid and then
 * hand it to the matching handler from lists built once in the constructor. Barcode-scanner and
 * queue requests are handled inline. The queue actions let a polling client read, fetch and
 * complete commands held in the shared CommandQueue. Any action name that no branch returns for
 * ends in a ClientException.
 */
package ru.raldenor.client.android.v3.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.barcodescanner.device.AbstractBarcodeScanner;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerNotifyRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStartRecord;
import ru.raldenor.client.android.v3.barcodescanner.record.BarcodeScannerStopRecord;
import ru.raldenor.client.android.v3.checkprinter.actions.AbstractCheckPrinterAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CashIncomeAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CashOutcomeAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CheckConnectionAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CheckGoodsMarkForSaleAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CloseFNAction;
import ru.raldenor.client.android.v3.checkprinter.actions.ContinuePrintingAction;
import ru.raldenor.client.android.v3.checkprinter.actions.CopyLastDocAction;
import ru.raldenor.client.android.v3.checkprinter.actions.GetCheckDataAction;
import ru.raldenor.client.android.v3.checkprinter.actions.GetCurrentRegistrationAction;
import ru.raldenor.client.android.v3.checkprinter.actions.InfoReportAction;
import ru.raldenor.client.android.v3.checkprinter.actions.LoadDeviceInfoAction;
import ru.raldenor.client.android.v3.checkprinter.actions.OFDExchangeReportAction;
import ru.raldenor.client.android.v3.checkprinter.actions.OFDTestAction;
import ru.raldenor.client.android.v3.checkprinter.actions.OpenDrawerAction;
import ru.raldenor.client.android.v3.checkprinter.actions.OpenSessionAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintCheckAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintCorrectionCheckAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintKitchenReceiptAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintPredCheckAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintReturnCheckAction;
import ru.raldenor.client.android.v3.checkprinter.actions.PrintTextAction;
import ru.raldenor.client.android.v3.checkprinter.actions.SaveRegistrationAction;
import ru.raldenor.client.android.v3.checkprinter.actions.XReportAction;
import ru.raldenor.client.android.v3.checkprinter.actions.ZReportAction;
import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.kitchenprinter.actions.AbstractKitchenPrinterAction;
import ru.raldenor.client.android.v3.kitchenprinter.actions.KitchenCheckConnectionAction;
import ru.raldenor.client.android.v3.kitchenprinter.actions.KitchenPrintReceiptAction;
import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.actions.AbstractPinpadAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadCancelPayAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadCancelPayOnFailAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadCheckConnectionAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadDocByDocNumberAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadDocByReferenceNumberAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadLastDocAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadPayAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadProcessingCancelAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadReportLongAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadReportShortAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadReturnPayAction;
import ru.raldenor.client.android.v3.pinpad.actions.PinpadZReportAction;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.QueueCommand;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.record.config.AppSettingsRecord;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

public class CommandProcessor {
  protected Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Resolves the concrete device for a request's deviceGuid; a null answer means that device type
   * is not configured.
   */
  private DeviceService deviceService;
  /**
   * Used only by the queue actions, which read and complete commands that other code places in
   * this queue.
   */
  private CommandQueue commandQueue;
  /**
   * Shared with every check-printer action and read by checkShopId on each request.
   */
  private ConfigService configService;
  /**
   * Filled once in initCommands and searched linearly by action name on each request.
   */
  private List<AbstractCheckPrinterAction> checkPrinterActionList;
  private List<AbstractPinpadAction> pinpadActionList;
  private List<AbstractKitchenPrinterAction> kitchenPrinterActionList;

  /**
   * The handler lists are built here, so they are complete before any processAction call can reach
   * them.
   */
  public CommandProcessor(DeviceService deviceService, CommandQueue commandQueue, ConfigService configService) {
    this.deviceService = deviceService;
    this.commandQueue = commandQueue;
    this.configService = configService;
    initCommands();
  }

  /**
   * Only the check-printer actions receive the config service; pinpad and kitchen actions are
   * built with no arguments. Lookup compares getActionName with the request action and takes the
   * first match, so list order matters only if two handlers report the same name.
   */
  private void initCommands() {
    checkPrinterActionList = new ArrayList<>();
    checkPrinterActionList.add(new CashIncomeAction(configService));
    checkPrinterActionList.add(new CashOutcomeAction(configService));
    checkPrinterActionList.add(new CheckConnectionAction(configService));
    checkPrinterActionList.add(new CopyLastDocAction(configService));
    checkPrinterActionList.add(new InfoReportAction(configService));
    checkPrinterActionList.add(new OFDTestAction(configService));
    checkPrinterActionList.add(new OpenDrawerAction(configService));
    checkPrinterActionList.add(new OpenSessionAction(configService));
    checkPrinterActionList.add(new PrintCheckAction(configService));
    checkPrinterActionList.add(new PrintCorrectionCheckAction(configService));
    checkPrinterActionList.add(new PrintKitchenReceiptAction(configService));
    checkPrinterActionList.add(new PrintPredCheckAction(configService));
    checkPrinterActionList.add(new PrintReturnCheckAction(configService));
    checkPrinterActionList.add(new PrintTextAction(configService));
    checkPrinterActionList.add(new CheckGoodsMarkForSaleAction(configService));
    checkPrinterActionList.add(new XReportAction(configService));
    checkPrinterActionList.add(new ZReportAction(configService));
    checkPrinterActionList.add(new OFDExchangeReportAction(configService));
    checkPrinterActionList.add(new ContinuePrintingAction(configService));
    checkPrinterActionList.add(new GetCurrentRegistrationAction(configService));
    checkPrinterActionList.add(new SaveRegistrationAction(configService));
    checkPrinterActionList.add(new CloseFNAction(configService));
    checkPrinterActionList.add(new GetCheckDataAction(configService));
    checkPrinterActionList.add(new LoadDeviceInfoAction(configService));

    pinpadActionList = new ArrayList<>();
    pinpadActionList.add(new PinpadCancelPayAction());
    pinpadActionList.add(new PinpadCancelPayOnFailAction());
    pinpadActionList.add(new PinpadCheckConnectionAction());
    pinpadActionList.add(new PinpadDocByDocNumberAction());
    pinpadActionList.add(new PinpadDocByReferenceNumberAction());
    pinpadActionList.add(new PinpadLastDocAction());
    pinpadActionList.add(new PinpadPayAction());
    pinpadActionList.add(new PinpadReportLongAction());
    pinpadActionList.add(new PinpadReportShortAction());
    pinpadActionList.add(new PinpadReturnPayAction());
    pinpadActionList.add(new PinpadZReportAction());
    pinpadActionList.add(new PinpadProcessingCancelAction());

    kitchenPrinterActionList = new ArrayList<>();
    kitchenPrinterActionList.add(new KitchenCheckConnectionAction());
    kitchenPrinterActionList.add(new KitchenPrintReceiptAction());
  }

  /**
   * Branches are tried in order: check printer, pinpad, kitchen printer, barcode scanner, queue.
   * The first three return only when a handler name matches; otherwise control falls through to
   * the later branches and finally to the unknown-command exception.
   */
  public Result processAction(ActionRecord request) throws IOException, ClientException {
    // Runs before any device lookup, so a request from another shop is rejected without touching
    // hardware.
    checkShopId(request.shopId);

    // The device must exist before the name is matched. For example, "checkprinter/unknown" with
    // no printer configured raises the missing-printer error, while with a printer configured it
    // falls through to the unknown-command exception.
    if( request.action.startsWith("checkprinter/") ){
      AbstractCheckPrinter checkPrinterDevice = deviceService.getCheckPrinterDevice(request.deviceGuid);
      if(checkPrinterDevice == null) {
        // Thrown as IllegalArgumentException rather than ClientException, so callers that catch
        // only ClientException do not see this case.
        throw new IllegalArgumentException("Не настроен чековый принтер (касса). Проверьте настройки оборудования.");
      }
      // An exact string match on the full action name, including its "checkprinter/" prefix,
      // selects the handler.
      for (AbstractCheckPrinterAction action : checkPrinterActionList) {
        if( action.getActionName().equals(request.action) ){
          return action.processAction(checkPrinterDevice, request);
        }
      }
    }

    if( request.action.startsWith("pinpad/") ){
      // Same pattern as the check-printer branch: device lookup, missing-device error, then a name
      // search over the pinpad handlers.
      AbstractPinpad pinpadDevice = deviceService.getPinpadDevice(request.deviceGuid);
      if(pinpadDevice == null) {
        throw new IllegalArgumentException("Не настроен банковский терминал. Проверьте настройки оборудования.");
      }
      for (AbstractPinpadAction action : pinpadActionList) {
        if( action.getActionName().equals(request.action) ){
          return action.processAction(pinpadDevice, request);
        }
      }
    }

    if( request.action.startsWith("kitchenprinter/") ){
      // Same pattern again for the kitchen printer, using its own handler list.
      AbstractKitchenPrinter kitchenPrinterDevice = deviceService.getKitchenPrinterDevice(request.deviceGuid);
      if(kitchenPrinterDevice == null) {
        throw new IllegalArgumentException("Не настроен принтер повара. Проверьте настройки оборудования.");
      }
      for (AbstractKitchenPrinterAction action : kitchenPrinterActionList){
        if( action.getActionName().equals(request.action) ){
          return action.processAction(kitchenPrinterDevice, request);
        }
      }
    }

    if( request.action.startsWith("barcodescanner/") ){
      // The result is a success even when no scanner is configured or the action name matches none
      // of the four cases; then it simply carries no data.
      Result result = new Result(true);
      AbstractBarcodeScanner barcodeScannerDevice = deviceService.getBarcodeScannerDevice(request.deviceGuid);
      if(barcodeScannerDevice != null) {
        if( "barcodescanner/nextValue".equals(request.action) ){
          // Only nextValue puts data into the result; start, stop and notifyScan just pass the
          // parsed request body to the device.
          result.data = barcodeScannerDevice.getNextValue();
        } else if( "barcodescanner/start".equals(request.action) ){
          // request.data is parsed as JSON into the record type that matches the action before it
          // is handed to the scanner.
          barcodeScannerDevice.startScan(Utils.parseMessage(request.data, BarcodeScannerStartRecord.class));
        } else if( "barcodescanner/stop".equals(request.action) ){
          barcodeScannerDevice.stopScan(Utils.parseMessage(request.data, BarcodeScannerStopRecord.class));
        } else if( "barcodescanner/notifyScan".equals(request.action) ){
          barcodeScannerDevice.notifyScan(Utils.parseMessage(request.data, BarcodeScannerNotifyRecord.class));
        }
      }
      return result;
    }

    // The prefix is matched without a slash, so any action starting with "queue" enters this
    // branch. Names other than the three below return a bare success.
    if( request.action.startsWith("queue") ){
      Result result = new Result(true);
      if( "queue/getCommand".equals(request.action) ){
        // For this action request.data carries the command guid rather than a JSON body.
        String commandGuid = request.data;
        QueueCommand command = commandQueue.getCommand(commandGuid);
        // Copies the stored command's state into the result, so the result's success flag reports
        // the command's own outcome, not the success of this lookup.
        result.commandCompleted = command.isCompleted;
        result.commandGuid = command.guid;
        result.commandStatus = command.status;
        result.isSuccess = command.isSuccess;
        result.data = command.response;
        // Error details are filled only when the command was completed with an exception;
        // otherwise these fields keep their defaults.
        if(command.exception != null){
          result.errorCode = command.exception.getCode();
          result.errorTitle = command.exception.getTitle();
          result.errorMessage = command.exception.getMessage();
          result.errorHelpText = command.exception.getHelpText();
        }
      }else if( "queue/getNextCommand".equals(request.action) ){
        // Here request.data is the command type. The queue answers with either the oldest pending
        // command of that type or a placeholder whose action is "OK".
        String commandType = request.data;
        result.data = commandQueue.getNextCommand(commandType);
      }else if( "queue/completeCommand".equals(request.action) ){
        // The guid comes from request.commandGuid, and request.data is stored as the command's
        // response. An unknown guid is ignored by the queue, and this still returns success.
        commandQueue.completeCommand(request.commandGuid, request.data);
      }
      return result;
    }

    // Reached when no branch above returned, including when a known device prefix had no handler
    // with that exact name.
    throw new ClientException("Неизвестная команда: " + request.action + ". Необходимо обновить программу до последней версии");
  }

  /**
   * The check passes when either the configured shop id or the request's shop id is absent. For
   * example, configured "12" with request 12 passes, request null passes, and request 15 is logged
   * and rejected.
   */
  private void checkShopId(Long shopId) throws ClientException, IOException {
    AppSettingsRecord settings = configService.getSettings();
    // An empty or missing setting is treated as "no shop configured" and becomes null, which
    // disables the comparison.
    Long currentShopId = StringUtils.isEmpty(settings.shopId) ? null : Long.parseLong(settings.shopId);
    if(currentShopId != null && shopId != null && !currentShopId.equals(shopId) ){
      logger.info("Current shop: " + currentShopId + ", request shop: " + shopId);
      throw new ClientException(null, "Открыта не верная торговая точка", "Коммуникационный модуль для связи с оборудованием настроен для работы с другим заведением. Доступ запрещен.");
    }
  }
}
