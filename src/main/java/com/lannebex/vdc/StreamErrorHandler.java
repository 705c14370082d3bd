/*
 * Turns the player's error reports for one stream into timed events. It sends a single-error event
 * at the end of each playback second that saw errors. When errors keep arriving within the entry
 * window it sends a persist event, repeats persist events while they continue, and sends a cleared
 * event once no error arrives for the exit delay. playbackError takes the reports, updates the
 * counters and posts EntryErrorsRunnable, ExitErrorsRunnable and ContinueErrorsRunnable to the
 * shared handler thread, and their callbacks take the same lock to change state. A separate
 * slow-start timer, started and stopped by callers, reports a no-service condition if playback has
 * not begun, after which error reports are dropped until resetVariables.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns raw playback error reports into single-error, persist, continue and cleared events. The
 * error timers of all streams run on one shared handler thread, while the slow-start timer runs on
 * its own java.util.Timer thread. The error counters are touched from the player's thread and the
 * handler thread, so those steps hold this handler's lock.
 */
final class StreamErrorHandler {

    final private static String TAG = StreamErrorHandler.class.getSimpleName();

    final private Stream stream;

    final private Context context;

    private EntryErrorsRunnable entryErrorsRunnable;
    private ExitErrorsRunnable exitErrorsRunnable;
    private ContinueErrorsRunnable continueErrorsRunnable;

    private static HandlerThread handlerThread;
    private Handler errorHandler;
    /**
     * Playback position in ms of the first error in the last counted second; only its whole-second
     * part is compared, so errors within the same second add to one single-error event.
     */
    private long lastSingleErrorTime = 0;
    /**
     * continueErrorCount and continueSecondsInError count errors and error seconds since the last
     * persist or cleared event was actually queued; those events report them and then zero them.
     */
    int continueErrorCount = 0;
    int continueSecondsInError = 0;

    /**
     * Errors seen in the current playback second while not in persist mode; the delayed
     * single-error callback reports this count and zeroes it.
     */
    private int inSecondErrorCount = 0;

    /**
     * Running totals since the last resetVariables; persist and cleared events never zero them.
     */
    int totalErrorCount = 0;
    int totalSecondsInError = 0;
    /**
     * Offset of the latest error report, used as the offset of persist and cleared events, which
     * have no report of their own.
     */
    private long lastErrorEventOffset = 0;

    long lastErrorStart;
    long frameErrorCount;
    long stallTime = 0;

    /**
     * True from a scheduled slow-start timer until it fires or is stopped; a non-positive delay
     * leaves it false.
     */
    boolean slowStartTimersStarted = false;
    private Timer slowStartTimer;

    /**
     * Set once a no-service event is queued; while true, playbackError only logs and drops
     * reports, and only resetVariables clears it.
     */
    boolean noServiceErrorSent = false;
    long noServiceTime = 0;

    /**
     * True from scheduling the entry timer until it fires; while true, further errors only ask
     * that runnable to enter persist mode.
     */
    private boolean isEntryTimerScheduled = false;

    /**
     * True between the opening persist event and the cleared event; while true, errors keep
     * pushing the exit timer back instead of producing single-error events.
     */
    boolean isInErrorPersist = false;

    StreamErrorHandler(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
        // One thread for every handler: a stream's handler is dropped with its stream, and a
        // thread of its own would never be quit.
        synchronized (StreamErrorHandler.class) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("ErrorHandlerThread");
                handlerThread.start();
            }
        }
        errorHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Handles a playback error reported by the player.
     *
     * @param playbackErrorCode error code
     * @param origin stream type the error came from
     * @param errorType PlaybackErrorType indicating player or link error
     * @param errorCount number of errors being reported
     * @param offset playback time
     */
    synchronized void playbackError(final int playbackErrorCode, final Monitor.StreamType origin, final Monitor.PlaybackErrorType errorType, final int errorCount, final long offset) {
        final long systemTime = System.currentTimeMillis();
        if (!noServiceErrorSent) {
            MonitorLog.info(context, stream.configuration, "Event add: playback_error", "reason=" + playbackErrorCode + " PlaybackErrorType=" + errorType);
            // Entry window: the first error starts the entry timer and any later error before it
            // fires requests persist mode, so persist is entered only if at least two reports
            // arrive within delay_error_entry ms.
            if (!isInErrorPersist) {
                if (!isEntryTimerScheduled) {
                    startEntryErrorTimer();
                    isEntryTimerScheduled = true;
                } else {
                    if (entryErrorsRunnable != null) {
                        entryErrorsRunnable.requestPersistMode();
                    }
                }
            }

            stream.playback.lastStreamType = origin;

            // The counters grow before the per-second check, so the first error of a new second is
            // already included when checkTotalAndContinueCounters runs.
            continueErrorCount = continueErrorCount + errorCount;
            totalErrorCount = totalErrorCount + errorCount;
            lastErrorEventOffset = offset;

            final long currentPlaybackTime = stream.playback.getCurrentPlaybackPosition(systemTime);
            // Example: a position of 12350 ms after an earlier error at 12010 ms gives 12 == 12, a
            // repeat in second 12; at 13020 ms it is a new second, and the single-error event is
            // posted 1000 - 20 = 980 ms later.
            final boolean isInErrorSample = ((currentPlaybackTime / 1000) == (lastSingleErrorTime / 1000));
            // time left until the end of the current playback second
            final long delay = 1000 - currentPlaybackTime % 1000;
            if (isInErrorSample) {
                Log.d(TAG, "not first error in this playback second");
                if (!isInErrorPersist) {
                    // Adds to the single-error event already posted for this second.
                    inSecondErrorCount = inSecondErrorCount + errorCount;
                } else {
                    // In persist mode each error pushes the cleared event back by a full
                    // delay_error_exit.
                    restartExitErrorTimer();
                }
            } else {
                Log.d(TAG, "first error in this playback second");

                lastSingleErrorTime = currentPlaybackTime;
                continueSecondsInError++;
                totalSecondsInError++;

                // Zeroes a seconds counter only when its error count is zero, for example when
                // every report so far carried errorCount 0.
                checkTotalAndContinueCounters();

                if (!isInErrorPersist) {
                    inSecondErrorCount = errorCount;
                    Log.d(TAG, "single error post delayed " + delay);
                    // Posted once per playback second. When it fires it reads inSecondErrorCount
                    // under the lock, so errors added later in that second are included, and then
                    // zeroes it. Its other arguments come from the first error of that second.
                    errorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "single error timer fired");
                            synchronized (StreamErrorHandler.this) {
                                startSvcErrorSingle(playbackErrorCode, origin, errorType, inSecondErrorCount, offset);
                                inSecondErrorCount = 0;
                            }
                        }
                    }, delay);

                } else {
                    restartExitErrorTimer();
                }
            }
        } else {
            MonitorLog.info(context, stream.configuration, "Event playback_error skipped: no_service event was sent");
        }
    }

    /**
     * Marks no-service before queuing the event, which stops playbackError from handling further
     * reports.
     */
    private void sendNoServiceEvent(long offset) {
        noServiceErrorSent = true;
        EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 294, System.currentTimeMillis(), null,
                stream.getRegisters(), offset));
    }

    private void startSvcErrorSingle(final int playbackErrorCode, final Monitor.StreamType origin, final Monitor.PlaybackErrorType errorType, final int errorCount, final long offset) {
        // While the playback settle timer runs, the single-error event is dropped rather than
        // delayed, though its errors stay in the counters.
        if (!stream.playback.playbackSettleTimerStarted) {
            long playbackErrorTypeCode = 0;
            // A null error type is sent as 0.
            if (errorType != null) {
                playbackErrorTypeCode = errorType.getValue();
            }
            final SendEvent singleErrorEvent = EventsFactory.create(context, stream.configuration, 396, System.currentTimeMillis(), new long[] { playbackErrorCode,1,errorCount,playbackErrorTypeCode}, stream.getRegisters(),
                    offset);
            // Adds a flag for the stream type the error came from; any other origin adds none.
            switch (origin) {
                case AUDIO:
                    singleErrorEvent.setFlagsAddition(128L);
                    break;
                case VIDEO:
                    singleErrorEvent.setFlagsAddition(129L);
                    break;
                case AUDIO_VIDEO:
                    singleErrorEvent.setFlagsAddition(130L);
                    break;
                default:
                    break;
            }
            EventQueue.getInstance().add(singleErrorEvent);
        } else {
            Log.d(TAG, "single error cancelled because playbackSettleTimerStarted");
        }
    }

    private void startSvcErrorPersist(final int errorSeconds, final int errorCount, final long offset) {
        // The counters are zeroed only when the event is queued, so errors seen during the settle
        // period carry into the next persist or cleared event.
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 397, System.currentTimeMillis(), new long[] {0,errorSeconds,errorCount}, stream.getRegisters(),
                    offset));
            this.continueSecondsInError = 0;
            this.continueErrorCount = 0;
        }
    }

    private void startSvcErrorCleared(final int errorSeconds, final int errorCount, final long offset) {
        // As with the persist event, the counters are zeroed only when the event is actually
        // queued.
        if (!stream.playback.playbackSettleTimerStarted) {
            EventQueue.getInstance().add(EventsFactory.create(context, stream.configuration, 398, System.currentTimeMillis(), new long[] {0,errorSeconds,errorCount}, stream.getRegisters(),
                    offset));
            this.continueSecondsInError = 0;
            this.continueErrorCount = 0;
        }
    }

    /**
     * Keeps each seconds counter from outliving its error count: a count of zero forces the
     * matching seconds to zero, and any other value leaves them alone.
     */
    void checkTotalAndContinueCounters() {
        if (continueErrorCount == 0) {
            continueSecondsInError = 0;
        }
        if (totalErrorCount == 0) {
            totalSecondsInError = 0;
        }
    }

    /**
     * Runs on the handler thread from EntryErrorsRunnable. Without a persist request, or while the
     * settle timer runs, nothing happens and the next error opens a new entry window. The continue
     * counters are zeroed first, so the opening persist event reports 0 seconds and 0 errors,
     * since earlier errors went out as single errors; the exit and continue timers then start.
     */
    private synchronized void startErrorPersist(final boolean requestPersist) {
        if (requestPersist && !stream.playback.playbackSettleTimerStarted) {
            continueSecondsInError = 0;
            continueErrorCount = 0;
            startSvcErrorPersist(0, 0, lastErrorEventOffset);
            restartExitErrorTimer();
            restartContinueErrorTimer();
            isInErrorPersist = true;
            Log.d(TAG, "persist mode started");
        }
    }

    /**
     * Fires every delay_error_continue ms while in persist mode and reports the errors gathered
     * since the last persist event; startSvcErrorPersist zeroes those counters and the timer is
     * re-armed.
     */
    private synchronized void continueErrorPersist() {
        checkTotalAndContinueCounters();
        startSvcErrorPersist(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        restartContinueErrorTimer();
        isInErrorPersist = true;
        Log.d(TAG, "persist mode continued");
    }

    /**
     * Called once no error arrived for delay_error_exit ms. Reports the remaining continue
     * counters in a cleared event and stops the continue timer; the entry timer is still
     * unscheduled, so the next error starts a new entry window.
     */
    synchronized void stopErrorPersist() {
        checkTotalAndContinueCounters();
        startSvcErrorCleared(continueSecondsInError, continueErrorCount, lastErrorEventOffset);
        cancelErrorTimer(continueErrorsRunnable);
        isInErrorPersist = false;
        Log.d(TAG, "persist mode stopped");
    }

    /**
     * Carries a pending persist request over from the runnable it replaces, so cancelling and
     * re-posting does not lose it.
     */
    private void startEntryErrorTimer() {
        final boolean isPersistModeRequested;
        if (entryErrorsRunnable != null) {
            isPersistModeRequested = entryErrorsRunnable.isPersistModeRequested();
        } else {
            isPersistModeRequested = false;
        }
        cancelErrorTimer(entryErrorsRunnable);
        entryErrorsRunnable = new EntryErrorsRunnable();
        if (isPersistModeRequested) {
            entryErrorsRunnable.requestPersistMode();
        }
        final long entryDelay = stream.configuration.getLong("delay_error_entry");
        errorHandler.postDelayed(entryErrorsRunnable, entryDelay);
        Log.d(TAG, "EntryErrors: scheduled (" + entryDelay + ")");
    }

    /**
     * Cancelling before re-posting keeps at most one continue callback queued.
     */
    private void restartContinueErrorTimer() {
        cancelErrorTimer(continueErrorsRunnable);
        continueErrorsRunnable = new ContinueErrorsRunnable();
        final long continueDelay = stream.configuration.getLong("delay_error_continue");
        errorHandler.postDelayed(continueErrorsRunnable, continueDelay);
        Log.d(TAG, "ContinueError: scheduled (" + continueDelay + ")");
    }

    /**
     * Each call replaces the pending exit callback, so the cleared event fires delay_error_exit ms
     * after the latest call.
     */
    private void restartExitErrorTimer() {
        cancelErrorTimer(exitErrorsRunnable);
        exitErrorsRunnable = new ExitErrorsRunnable();
        final long exitDelay = stream.configuration.getLong("delay_error_exit");
        errorHandler.postDelayed(exitErrorsRunnable, exitDelay);
        Log.d(TAG, "ExitErrors: scheduled (" + exitDelay + ")");
    }

    /**
     * Unlike the exit and continue cancels, this also nulls the field, so a later
     * startEntryErrorTimer carries over no persist request.
     */
    private void cancelEnterErrorTimer() {
        if (entryErrorsRunnable != null) {
            cancelErrorTimer(entryErrorsRunnable);
            entryErrorsRunnable = null;
        }
    }

    void cancelExitErrorTimer() {
        if (exitErrorsRunnable != null) {
            cancelErrorTimer(exitErrorsRunnable);
        }
    }

    private void cancelContinueErrorTimer() {
        if (continueErrorsRunnable != null) {
            cancelErrorTimer(continueErrorsRunnable);
        }
    }

    /**
     * Accepts null; removes only queued posts of this exact runnable, so other callbacks on the
     * shared thread stay in place.
     */
    private void cancelErrorTimer(Runnable runnable) {
        if (runnable != null) {
            Log.d(TAG, "Errors: " + runnable.getClass().getSimpleName() + " CANCELLED");
            errorHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Starts the internal timer for slow start.
     *
     * The slow start timer is started to detect problem when starting streaming.
     * When the timer expires and playback has not started, the library notifies the server of the problem.
     * This method cancels the already running timer, if any, and creates a new one.
     */
    void startSlowStartTimer() {
        Log.d(TAG, "SlowStart: startSlowStartTimer() called");
        // Stopping first cancels any running Timer; a cancelled java.util.Timer cannot schedule
        // again, so a new one is created each time.
        stopSlowStartTimer();
        final long slowStartDelay = stream.configuration.getLong("delay_slow_start");
        // A delay of 0 or less turns the check off.
        if (0 < slowStartDelay) {
            slowStartTimersStarted = true;
            slowStartTimer = new Timer();
            slowStartTimer.schedule(new SlowStartTask(), slowStartDelay);
        } else {
            Log.d(TAG, "SlowStart: SlowStartTimer does not started: error delay");
        }
    }

    /**
     * Stops the slow start timer.
     *
     * If the slow start timer is running, it will be cancelled as not necessary.
     */
    void stopSlowStartTimer() {
        Log.d(TAG, "SlowStart: stopSlowStartTimer() called");
        slowStartTimersStarted = false;
        if (slowStartTimer != null) {
            // cancel discards the scheduled task and lets the Timer thread end, and purge then
            // drops cancelled tasks from its queue.
            slowStartTimer.cancel();
            slowStartTimer.purge();
        }
    }

    /**
     * Reset variables for playback.
     */
    void resetVariables() {
        // Prepares the handler for a new playback. It stops and drops the slow-start timer, zeroes
        // all counters and offsets, and removes any pending entry, exit and continue callbacks. It
        // also clears the no-service state, so error reports are handled again.
        stallTime = 0;
        stopSlowStartTimer();
        slowStartTimer = null;
        slowStartTimersStarted = false;
        lastSingleErrorTime = 0;
        continueErrorCount = 0;
        inSecondErrorCount = 0;
        totalSecondsInError = 0;
        continueSecondsInError = 0;
        totalErrorCount = 0;
        lastErrorEventOffset = 0;
        cancelEnterErrorTimer();
        // Clearing this with the cancel lets the next error open a fresh entry window.
        isEntryTimerScheduled = false;
        cancelExitErrorTimer();
        cancelContinueErrorTimer();
        isInErrorPersist = false;
        noServiceErrorSent = false;
        noServiceTime = 0;
    }

    /*------------------------------
     *          INNER CLASS
     *------------------------------*/

    private class EntryErrorsRunnable implements Runnable {

        /**
         * Set when a second report arrives within the entry window; read when the timer fires, and
         * carried over by startEntryErrorTimer.
         */
        boolean startPersist = false;

        @Override
        public void run() {
            Log.d(TAG, "EntryErrors: fired (startErrorPersist or exit)");
            // Cleared before startErrorPersist so that, whether or not persist starts, the next
            // error outside persist mode schedules a new entry timer.
            isEntryTimerScheduled = false;
            startErrorPersist(startPersist);
            startPersist = false;
        }

        void requestPersistMode() {
            Log.d(TAG, "EntryErrors: persist mode requested");
            startPersist = true;
        }

        boolean isPersistModeRequested() {
            return startPersist;
        }
    }

    private class ExitErrorsRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "ExitErrors: fired (stopErrorPersist)");
            stopErrorPersist();
        }
    }

    private class ContinueErrorsRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "ContinueErrors: fired (continueErrorPersist)");
            continueErrorPersist();
        }
    }

    private class SlowStartTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, not the handler thread.
            slowStartTimersStarted = false;
            // Acts at most once per playback, and only if playback never started and the media
            // type is known.
            if (!stream.playback.playbackWasStarted && !noServiceErrorSent && stream.playback.mediaType != null) {
                noServiceTime = System.currentTimeMillis();
                // Picks the event by media type; the channel types and any other type share one
                // event.
                switch (stream.playback.mediaType) {
                    case ON_DEMAND:
                        EventQueue.getInstance().add(
                                EventsFactory.create(context, stream.configuration, 253, System.currentTimeMillis(), null, stream.getRegisters()));
                        break;
                    case PVR:
                    case NETWORK_PVR:
                        EventQueue.getInstance().add(
                                EventsFactory.create(context, stream.configuration, 391, System.currentTimeMillis(), null, stream.getRegisters()));
                        break;
                    case LINEAR_CHANNEL:
                    case BROADCAST_CHANNEL:
                        EventQueue.getInstance().add(
                                EventsFactory
                                        .create(context, stream.configuration, 163, System.currentTimeMillis(), null, stream.getRegisters()));
                        break;
                    default:
                        EventQueue.getInstance().add(
                                EventsFactory
                                        .create(context, stream.configuration, 163, System.currentTimeMillis(), null, stream.getRegisters()));
                        break;
                }
                Log.d(TAG, "SlowStart: SlowStartTimer event added");
                // Marking no-service makes playbackError drop all later reports until
                // resetVariables.
                sendNoServiceEvent(stream.offset);
            }
        }
    }
}
