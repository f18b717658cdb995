/*
 * Thread factory whose threads all start at minimum priority.
 */
package net.dortavo;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory
{
    @Override
    public Thread newThread(Runnable r)
    {
        Thread thr = new Thread(r);
        thr.setPriority(Thread.MIN_PRIORITY);
        return thr;
    }
}
