/*
 * Runs a polling wait on its own thread. WaitFor starts a thread that locks the given object's
 * monitor and calls checkHandler.check() every loopWait milliseconds. The loop ends when check()
 * returns true, the optional loop count runs out, or the waited time passes about 20 seconds; then
 * onFinish gets a final check() result. Waits sharing a lock object run one after another, each
 * holding the monitor for its whole wait. WaitFor returns at once, so onFinish runs on the new
 * thread.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixMutex extends Thread
{
    /**
     * Default poll interval in milliseconds.
     */
    private static final int DefaultLoopWait = 200;
    /**
     * A negative count turns off the count limit, leaving only the time cap.
     */
    private static final int DefaultMaxLoopCount = -1;
    /**
     * This is the cap on loopWait * i. With 200 ms the loop sleeps 101 times, stopping once 20200
     * > 20000, which is about 20.2 s. With loopWait 0 the cap never triggers.
     */
    private static final int MaxLoopMillis = 20*1000;

    private Object mutex;
    private ValdelixMutexCheckHandler checkHandler;
    private int loopWait;
    private int maxLoopCount;

    private ValdelixMutex(Object mutex, int loopWait, int maxLoopCount, ValdelixMutexCheckHandler checkHandler)
    {
        this.mutex = mutex;
        this.checkHandler = checkHandler;
        this.loopWait = loopWait;
        this.maxLoopCount = maxLoopCount;

        // A null lock gets a private Locker, so that wait is serialized with no other wait.
        if(this.mutex == null)
            this.mutex = new Locker();
    }

    /**
     * Mutexをロックして、対象処理を待機する
     */
    public static void WaitFor(Object mutex, int loopWait, int maxLoopCount, ValdelixMutexCheckHandler checkHandler)
    {
        new ValdelixMutex(mutex, loopWait, maxLoopCount, checkHandler).start();
    }

    /**
     * Mutexをロックして、対象処理を待機する
     */
    public static void WaitFor(Object mutex, int loopWaitTime, ValdelixMutexCheckHandler checkHandler)
    {
        ValdelixMutex.WaitFor(mutex, loopWaitTime, DefaultMaxLoopCount, checkHandler);
    }

    /**
     * Mutexをロックして、対象処理を待機する
     */
    public static void WaitFor(Object mutex, ValdelixMutexCheckHandler checkHandler)
    {
        ValdelixMutex.WaitFor(mutex, DefaultLoopWait, DefaultMaxLoopCount, checkHandler);
    }

    @Override
    public void run()
    {
        LogUtils.debug("Mutex: wait for lock " + this.mutex.toString());
        //---OPERATE START---
        // 処理(多重に同じ処理が呼ばれ無いように同期を取る)
        synchronized (this.mutex)
        {
            LogUtils.debug("Mutex: locked " + this.mutex.toString());
            int i=0;
            // 対象処理が終わるまで待つ
            // とはいえ無限ループは避けたい
            //    ループ回数がMAX数、の場合
            //    または
            //    ループタイムがMAX時間の場合
            //    はループを抜ける
            while (
                !this.checkHandler.check() &&
                (this.maxLoopCount < 0 || i < this.maxLoopCount) &&
                this.loopWait * i <= ValdelixMutex.MaxLoopMillis
            ){
                // スリープ
                i++;
                try {
                    // An interrupt only cuts one sleep short; the loop goes on and that pass still
                    // counts in i.
                    Thread.sleep(this.loopWait);
                } catch (InterruptedException e) {}
            }
            if(this.loopWait * i > ValdelixMutex.MaxLoopMillis)
            {
                LogUtils.debug("WD: loop breaked : timeout");
            }
            else if(this.maxLoopCount >= 0 && i >= this.maxLoopCount)
            {
                LogUtils.debug("WD: loop breaked : loopCount Over (" + i + "/" + this.maxLoopCount + ")");
            }
            // onFinish receives false when the wait ended at the time cap or the count limit.
            this.checkHandler.onFinish(this.checkHandler.check());
        }
        //---OPERATE END---
        LogUtils.debug("Mutex: released " + this.mutex.toString());
    }

    /**
     * ロック用のオブジェクト
     */
    private static class Locker
    {
    }
}
