/*
 * Command with type 2 and id 1 that carries no data.
 */
package ru.raldenor.pinpad.eftpos.out;

public class EftPosFinalizeDayCommand extends EftPosOutCommand {

    public EftPosFinalizeDayCommand() {
        super("2", "1");
    }
}
