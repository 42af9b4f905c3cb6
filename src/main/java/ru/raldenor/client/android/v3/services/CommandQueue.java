/*
 * Holds commands in memory keyed by generated guid, in insertion order, for devices that poll for
 * work by command type. addCommand keeps at most one entry per type by dropping older ones of the
 * same type. getNextCommand hands a pending command to the poller without removing it, and
 * completeCommand or errorCommand later records its outcome so callers can read it back with
 * getCommand. Every public method is synchronized on the queue, so these steps never interleave.
 */
package ru.raldenor.client.android.v3.services;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.raldenor.client.android.v3.checkprinter.record.EvotorActionResult;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.QueueCommand;
import ru.raldenor.client.android.v3.utils.Utils;

public class CommandQueue {
  protected Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * LinkedHashMap keeps insertion order, so the type scans below always meet older entries first.
   */
  private LinkedHashMap<String, QueueCommand> entries = new LinkedHashMap<String, QueueCommand>();

  /**
   * Any guid already set on the command is overwritten, and the new guid is returned to the caller
   * for later lookup.
   */
  public synchronized String addCommand(QueueCommand command){
    command.guid = UUID.randomUUID().toString();
    command.status = "Отправка на устройство";
    logger.info("Добавлена команда: " + command.guid + ", " + command.action);
    entries.put(command.guid, command);
    // Iterates over a copy of the keys because entries are removed inside the loop. After this
    // loop the new command is the only entry of its type, whether or not the older ones were
    // completed.
    for(String guid : new HashSet<>(entries.keySet())){
      if(command.guid.equals(guid)) continue;
      QueueCommand queueCommand = entries.get(guid);
      if(queueCommand.type.equals(command.type)) {
        entries.remove(guid);
        logger.info("Удалена команда: " + queueCommand.guid);
      }
    }
    logger.info("Кеш команд: " + entries.size());
    return command.guid;
  }

  public synchronized void removeCommand(String guid){
    if(entries.containsKey(guid)) {
      entries.remove(guid);
    }
  }

  /**
   * A null isCompleted counts as not completed here, through Boolean.TRUE.equals.
   */
  public synchronized boolean hasCommandByType(String type){
    for(String guid : entries.keySet()){
      QueueCommand queueCommand = entries.get(guid);
      if(type.equals(queueCommand.type) && !Boolean.TRUE.equals(queueCommand.isCompleted)){
        logger.info("Существующая команда: " + guid + ", " + type);
        return true;
      }
    }
    return false;
  }

  public synchronized QueueCommand getCommandByType(String type){
    for(String guid : entries.keySet()){
      QueueCommand queueCommand = entries.get(guid);
      if(type.equals(queueCommand.type) && !Boolean.TRUE.equals(queueCommand.isCompleted)){
        logger.info("Существующая команда: " + guid + ", " + type);
        return queueCommand;
      }
    }
    return null;
  }

  public synchronized QueueCommand getCommand(String guid){
    if(!entries.containsKey(guid)) {
      return null;
    }
    return entries.get(guid);
  }

  /**
   * The command stays in the map and is not marked completed, so repeated polls keep returning it
   * until completeCommand or errorCommand runs. Only its status text changes.
   */
  public synchronized QueueCommand getNextCommand(String type){
    for(String guid : entries.keySet()){
      QueueCommand queueCommand = entries.get(guid);
      if(type.equals(queueCommand.type) && !queueCommand.isCompleted){
        queueCommand.status = "Отправлено на устройство. Ожидаем подтверждение.";
        logger.info("На устройство отправляется команда: "  + queueCommand.guid + ", " + queueCommand.action);
        return queueCommand;
      }
    }
    // The placeholder has no guid and is not stored; its action "OK" tells the poller there is
    // nothing to run.
    QueueCommand emptyCommand = new QueueCommand();
    emptyCommand.action = "OK";
    return emptyCommand;
  }

  public synchronized void setStatusForCommand(String guid, String status){
    if(!entries.containsKey(guid)) {
      return;
    }
    QueueCommand queueCommand = entries.get(guid);
    queueCommand.status = status;
  }

  public synchronized void completeCommand(String guid, Object response) {
    completeCommand(guid, response, null);
  }

  /**
   * Unknown guids are ignored silently. For EVOTOR commands the response must be a String holding
   * JSON: a result that is not successful is routed to errorCommand, and a successful one has its
   * data unwrapped and stored as the response.
   */
  public synchronized void completeCommand(String guid, Object response, ClientException exception) {
    logger.info( "complete command: " + guid);
    if(!entries.containsKey(guid)) {
      return;
    }
    QueueCommand queueCommand = entries.get(guid);
    if( "EVOTOR".equals(queueCommand.type) ){
      try {
        EvotorActionResult result = Utils.parseMessage((String)response, EvotorActionResult.class);
        if(!Boolean.TRUE.equals(result.isSuccess)){
          errorCommand(guid, null, new ClientException(result.error));
          // Returning here keeps the success path below from overwriting the failure just
          // recorded.
          return;
        }
        response = result.data;
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        // The parse failure is logged and rethrown unchecked, leaving the command not completed.
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    queueCommand.isCompleted = true;
    queueCommand.response = response;
    queueCommand.exception = exception;
    // isSuccess is true even when a non-null exception is passed in; only errorCommand stores
    // false.
    queueCommand.isSuccess = true;
    logger.info("Complete " + queueCommand.action);
    logger.info(Utils.objToJSON(response));
  }

  /**
   * Marks the command completed with isSuccess false, so a queue/getCommand read reports both the
   * failure and the exception details.
   */
  public synchronized void errorCommand(String guid, Object response, ClientException exception) {
    if(!entries.containsKey(guid)) {
      return;
    }
    QueueCommand queueCommand = entries.get(guid);
    queueCommand.isCompleted = true;
    queueCommand.response = response;
    queueCommand.exception = exception;
    queueCommand.isSuccess = false;
    logger.info("Complete " + queueCommand.action);
    logger.info(Utils.objToJSON(response));
    logger.info(Utils.objToJSON(exception));
  }
}
