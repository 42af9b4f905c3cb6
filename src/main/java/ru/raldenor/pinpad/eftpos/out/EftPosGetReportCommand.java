/*
 * Command with type 2 and id 5 whose data is the given report type string, sent unchanged.
 */
package ru.raldenor.pinpad.eftpos.out;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosGetReportCommand extends EftPosOutCommand {

    private String reportType;

    public EftPosGetReportCommand(String reportType) {
        super("2", "5");
        this.reportType = reportType;
    }

    @Override
    public EftPosCommandRecord process() {
        EftPosCommandRecord command = super.process();
        // A null type leaves data null, so streams send length 00.
        command.data = reportType;
        return command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", type = " + reportType;
    }
}
