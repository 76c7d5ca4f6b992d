/*
 * Accumulates the time between start and stop calls, measured with MyTime.getTime, and on every
 * logFrequency-th stop logs the message, the stop count and the mean duration through Messenger.
 * start must come before stop or meantime, because both subtract the last recorded start time. The
 * totals are never reset.
 */
package com.elsanor.koukaamdroid.common;

public class Timer
{
    private String mTag;
    private long mStartTime;
    private long mSumTime;
    private String mMessage;
    private int mLogFrequency;
    private int mIterations;

    public Timer(String tag, String message, int logFrequency)
    {
        mTag = tag;
        mMessage = message;
        mLogFrequency = logFrequency;
        mSumTime = 0;
        mIterations = 0;
    }

    public void start()
    {
        mStartTime = MyTime.getTime();
    }

    public void stop()
    {
        long time_dif;

        time_dif = MyTime.getTime() - mStartTime;
        mSumTime += time_dif;
        ++mIterations;
        // Logs only on every logFrequency-th stop; with a frequency of 10 the report comes after
        // stops 10, 20 and 30. A frequency of zero makes the modulo throw ArithmeticException.
        if (mIterations % mLogFrequency == 0)
        {
            String format = "%s: %s - %s.";
            try
            {
                // This is the mean over all stops so far, not just the last batch; a sum of 30
                // over 3 stops gives 10.0.
                float average = (float)mSumTime / (float)mIterations;
                Messenger.info("Timer " + mTag + " stop", String.format(format, mMessage, mIterations, average));
            }
            catch (Exception e)
            {
                Messenger.error("Timer:stop", e.getMessage());
            }
        }

    }

    public void meantime(String message)
    {
        long time_dif;

        // Reports the time since the last start without ending the interval or changing the
        // totals.
        time_dif = MyTime.getTime() - mStartTime;
        String format = "%s: %s.";
        Messenger.info("Timer " + mTag + " meantime", String.format(format, message, time_dif));
    }
}
