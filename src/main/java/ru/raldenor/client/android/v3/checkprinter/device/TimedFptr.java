/*
 * Bounds how long the caller waits on each overridden Fptr driver call. Every override wraps the
 * super call in a Callable, submits it to the instance's cached thread pool and blocks on
 * Future.get with one of three static limits: 15 s for destroy, isOpened, close and the settings,
 * query, login and continue-print calls; 30 s for open and the other document, cash and print
 * calls; 120 s only for report. Timeouts, interrupted waits and driver exceptions become the
 * unchecked TimeoutPrinterException, except that destroy drops some failures and close logs its
 * timeout. Each finally block cancels the future, interrupting a call that outlived its wait.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.atol.drivers10.fptr.Fptr;

/**
 * Subclasses the driver, so code holding an Fptr reference gets these timed versions through
 * ordinary overriding.
 */
public class TimedFptr extends Fptr {

    /**
     * Named after the runtime class, so a subclass logs under its own name; in this class only
     * close writes to it.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Wait limits in seconds; being static, each value applies to every instance. This default
     * tier covers open and the shift, receipt, payment, registration, cash, drawer, cut and print
     * calls.
     */
    private static int defaultTimeoutSec = 30; // 30 seconds
    /**
     * Tier for destroy, isOpened, applySingleSettings, close, fnQueryData, operatorLogin and
     * continuePrint.
     */
    private static int shortTimeoutSec = 15; // 15 seconds
    /**
     * Used only by report: a report taking 60 s returns normally, while an openReceipt taking 60 s
     * fails at the 30 s mark.
     */
    private static int longTimeoutSec = 120; // 120 seconds
    /**
     * Runs every wrapped driver call. A cached pool reuses an idle thread or starts a new one, so
     * successive calls on one printer may run on different threads. A call that ignores the
     * interrupt from cancel keeps its thread busy, and the next call gets another thread.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The field initializers, including the logger and executor, run only after this super call
     * returns.
     */
    public TimedFptr(Context context) throws NullPointerException {
        super(context);
    }

    /**
     * Tears the driver down on a pool thread within 15 s. Only a timeout reaches the caller, as
     * TimeoutPrinterException; an interrupted wait or an exception from super.destroy is dropped
     * and the method returns normally.
     */
    @Override
    public void destroy() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                // TimedFptr.super is required inside the anonymous Callable: a bare destroy()
                // would resolve to this override and submit itself again, recursing without end.
                TimedFptr.super.destroy();
                return null;
            }
        };

        // submit returns at once; the driver runs on a pool thread while this thread blocks in get
        // below.
        Future<Object> future = executor.submit(task);
        try {
            future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // Thrown as soon as the 15 s wait expires; finally then cancels the still-running
            // destroy.
            throw new TimeoutPrinterException();
        } catch (InterruptedException | ExecutionException e) {
            // interrupts and driver failures are ignored here
        } finally {
            // cancel(true) interrupts the pool thread if the driver call is still running and has
            // no effect once it has finished, so the success path is unaffected.
            future.cancel(true);
        }

    }

    /**
     * Waits 15 s for super.isOpened; any failure, including a driver exception, is thrown as
     * TimeoutPrinterException rather than answered with false.
     */
    @Override
    public boolean isOpened() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                // Autoboxing turns the boolean into a Boolean, so the callable never yields null.
                return TimedFptr.super.isOpened();
            }
        };

        Future<Object> future = executor.submit(task);

        try {
            Object result = future.get(shortTimeoutSec, TimeUnit.SECONDS);
            if (result != null) {
                // The cast unboxes the Boolean autoboxed from super.isOpened.
                return (boolean) result;
            }
            return false;
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.applySingleSettings under the 15 s limit, so it shares the short tier with the
     * connection checks.
     */
    @Override
    public int applySingleSettings() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.applySingleSettings();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            // future.get yields Object; the (int) cast unboxes the Integer autoboxed from the
            // driver's return code.
            return (int) future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Opens with the 30 s default, double the wait of isOpened and close. A driver exception is
     * wrapped exactly like a timeout, so callers cannot tell the two apart by exception type.
     */
    @Override
    public int open() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                // Runs on a pool thread, so the driver is used from pool threads rather than from
                // the caller's thread.
                return TimedFptr.super.open();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Waits 15 s. Unlike every other int method here, a timeout is only logged and control falls
     * through to return 0; an interrupted wait or a driver exception still throws
     * TimeoutPrinterException.
     */
    @Override
    public int close() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.close();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // The TimeoutException thrown by this pool's FutureTask carries no message, so this
            // logs "TimeoutException: null".
            logger.error("TimeoutException: " + ex.getMessage());
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
        // Reached only after the logged timeout, once finally has cancelled the still-running
        // close; for example, a close hanging for 20 s yields 0 at the 15 s mark.
        return 0;
    }

    /**
     * Runs super.openDrawer with the 30 s limit and the same wrapping as the other default-tier
     * calls.
     */
    @Override
    public int openDrawer() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.openDrawer();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // handle the timeout
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.cut with the 30 s limit; a timeout, an interrupted wait or a driver exception all
     * end in TimeoutPrinterException.
     */
    @Override
    public int cut() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.cut();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // handle the timeout
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.openShift within 30 s. After a TimeoutPrinterException the driver call may still
     * finish on its pool thread, since cancel only requests an interrupt.
     */
    @Override
    public int openShift() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.openShift();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.cashIncome under the default 30 s tier; on success its int return code passes
     * through unchanged.
     */
    @Override
    public int cashIncome() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.cashIncome();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Same pattern as cashIncome, applied to super.cashOutcome with the same 30 s limit.
     */
    @Override
    public int cashOutcome() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.cashOutcome();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.openReceipt within 30 s; the driver's own exception is discarded, and only the
     * fixed-message TimeoutPrinterException reaches the caller.
     */
    @Override
    public int openReceipt() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.openReceipt();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * super.cancelReceipt gets the same 30 s default as openReceipt and closeReceipt.
     */
    @Override
    public int cancelReceipt() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.cancelReceipt();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.closeReceipt within 30 s; each failure path throws TimeoutPrinterException, and
     * finally cancels the future either way.
     */
    @Override
    public int closeReceipt() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.closeReceipt();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * checkDocumentClosed sits in the 30 s tier, not the 15 s tier used by the other query-style
     * calls such as isOpened and fnQueryData.
     */
    @Override
    public int checkDocumentClosed() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.checkDocumentClosed();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.registration within 30 s with the standard wrapping.
     */
    @Override
    public int registration() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.registration();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.payment within 30 s; the int from the driver is returned unchanged on success.
     */
    @Override
    public int payment() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.payment();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * The only method given longTimeoutSec, waiting up to 120 s for super.report before throwing
     * TimeoutPrinterException.
     */
    @Override
    public int report() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.report();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(longTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.printText within 30 s; the 120 s report limit does not apply here.
     */
    @Override
    public int printText() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.printText();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.beginNonfiscalDocument within the 30 s default; endNonfiscalDocument below uses
     * the same limit.
     */
    @Override
    public int beginNonfiscalDocument() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.beginNonfiscalDocument();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.endNonfiscalDocument within 30 s and wraps every failure the same way.
     */
    @Override
    public int endNonfiscalDocument() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.endNonfiscalDocument();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(defaultTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.fnQueryData under the 15 s short tier.
     */
    @Override
    public int fnQueryData() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.fnQueryData();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Runs super.operatorLogin under the 15 s limit; any timeout, interrupted wait or driver
     * exception ends in TimeoutPrinterException.
     */
    @Override
    public int operatorLogin() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.operatorLogin();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

    /**
     * super.continuePrint waits only 15 s, half the 30 s given to printText.
     */
    @Override
    public int continuePrint() {
        Callable<Object> task = new Callable<Object>() {
            public Object call() {
                return TimedFptr.super.continuePrint();
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            return (int) future.get(shortTimeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new TimeoutPrinterException();
        } catch (InterruptedException e) {
            // handle the interrupts
            throw new TimeoutPrinterException();
        } catch (ExecutionException e) {
            // handle other exceptions
            throw new TimeoutPrinterException();
        } finally {
            future.cancel(true);
        }
    }

}
