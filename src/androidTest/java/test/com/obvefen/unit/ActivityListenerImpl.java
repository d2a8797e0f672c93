/*
 * A test double for the activity listener records which presentation callbacks have fired, so a
 * test thread can block until one arrives. Every callback and wait method is synchronized on the
 * instance, so callbacks set flags and call notifyAll under the same monitor the waiters hold. A
 * flag stays set until its wait method consumes it, so a callback that fires before the test
 * starts waiting still counts. shouldPresentAchievement also records the achievement it was
 * offered and returns a configurable answer, which lets tests decide whether presentation goes
 * ahead.
 */
package test.com.obvefen.unit;

import android.widget.FrameLayout;

import com.obvefen.api.AchievementData;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ext.ActivityListener;

import java.util.Map;

import junit.framework.Assert;

/**
 * Each callback sets a flag and wakes any waiters. Each waitAndAssert method waits for its flag,
 * asserts it, then clears it, so a repeated event must arrive again to pass.
 */
public class ActivityListenerImpl implements ActivityListener
{

    /**
     * 20 seconds, in milliseconds.
     */
    private static final long WAIT_TIMEOUT = 1000 * 20;

    /**
     * The flags below are read and written only inside synchronized methods, so a waiter always
     * sees the value a callback thread wrote.
     */
    private boolean onPresentedCalled;

    private boolean onDismissedCalled;

    /**
     * Starts true, so shouldPresentAchievement allows presentation until a test calls
     * setShouldAutopresentActivity(false).
     */
    private boolean shouldAutopresent = true;

    private boolean shouldAutopresentAchievementCalled;

    private boolean onUserActionCalled;

    private boolean onActivityUnavailableCalled;

    private boolean onPrepareCalled;
    
    /**
     * onUserAction sets both this flag and onUserActionCalled, and waitAndAssertUserAction and
     * waitAndAssertTapped each consume their own, so one user action can satisfy each of them
     * once.
     */
    private boolean userAction;

    /**
     * Holds the last achievement offered and is not cleared when the matching wait consumes its
     * flag.
     */
    private AchievementData achievement;
    private Map<String, String> data;

    @Override
    public synchronized void onPresented(ObveFen obveFen)
    {
        this.onPresentedCalled = true;
        // notifyAll wakes every waiter whatever flag it watches; each wait loop re-checks its own
        // flag and goes back to waiting if that flag is still false.
        this.notifyAll();
    }

    @Override
    public synchronized void onDismissed(ObveFen obveFen)
    {
        this.onDismissedCalled = true;
        this.notifyAll();
    }

    @Override
    public synchronized void onUnavailable(ObveFen obveFen)
    {
        this.onActivityUnavailableCalled = true;
        this.notifyAll();
    }

    @Override
    public synchronized void onPrepared(ObveFen obveFen)
    {
        this.onPrepareCalled = true;
        this.notifyAll();
    }

    void setShouldAutopresentActivity(boolean should)
    {
        this.shouldAutopresent = should;
    }

    /**
     * Returns after WAIT_TIMEOUT or on the first notifyAll. onPrepared and onUserAction also
     * notify, so they can end the wait early without failing the assertions.
     */
    synchronized void waitAndAssertNothingHappened()
    {
        try
        {
            // An interrupt is swallowed, and the method then returns early. The flags are checked
            // but never cleared, so a presentation left unconsumed by an earlier wait fails this
            // check even if nothing new happens.
            this.wait(WAIT_TIMEOUT);
        }
        catch (InterruptedException e)
        {
        }
        Assert.assertFalse(this.onPresentedCalled);
        Assert.assertFalse(this.onDismissedCalled);
        Assert.assertFalse(this.onActivityUnavailableCalled);
    }

    synchronized void waitAndAssertActivityPresented()
    {
        long startTime = System.currentTimeMillis();
        // The loop re-waits after early wake-ups caused by other callbacks. Each wait re-arms the
        // full timeout, so the worst case is close to twice WAIT_TIMEOUT.
        while (!this.onPresentedCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }

        // If the time runs out the test fails with no message. The flag is cleared only after
        // success, so a second call needs a second onPresented.
        if (!this.onPresentedCalled)
            Assert.fail();
        this.onPresentedCalled = false;
    }

    synchronized void waitAndAssertActivityDismissed()
    {
        long startTime = System.currentTimeMillis();
        // Same pattern as waitAndAssertActivityPresented, for onDismissed.
        while (!this.onDismissedCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (!this.onDismissedCalled)
            Assert.fail();
        this.onDismissedCalled = false;
    }

    synchronized void waitAndAssertActivityUnavailable()
    {
        long startTime = System.currentTimeMillis();
        // Same pattern, for onUnavailable.
        while (!this.onActivityUnavailableCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }

        if (!this.onActivityUnavailableCalled)
            Assert.fail();
        this.onActivityUnavailableCalled = false;
    }

    synchronized void waitAndAssertShouldAutopresentAchievementCalled(String achievementName)
    {

        long startTime = System.currentTimeMillis();
        while (!this.shouldAutopresentAchievementCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }

        // Passing needs both the callback and a matching name: for example, a wait for
        // "Achievement1" fails if the last achievement offered had another name.
        Assert.assertTrue(this.shouldAutopresentAchievementCalled);
        Assert.assertNotNull(this.achievement);
        // Compares against the last achievement passed to shouldPresentAchievement.
        Assert.assertEquals(achievementName, this.achievement.getName());
        this.shouldAutopresentAchievementCalled = false;
    }

    synchronized void waitAndAssertTapped()
    {
        long startTime = System.currentTimeMillis();
        // Uses the onUserActionCalled flag, so it does not consume the userAction flag that
        // waitAndAssertUserAction watches.
        while (!this.onUserActionCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (!this.onUserActionCalled)
            Assert.fail();
        this.onUserActionCalled = false;
    }
    
    synchronized void waitAndAssertUserAction()
    {
        long startTime = System.currentTimeMillis();
        // Uses the userAction flag, independent of the one waitAndAssertTapped consumes.
        while (!this.userAction && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (!this.userAction)
            Assert.fail();
        this.userAction = false;
    }

    @Override
    public synchronized void onUserAction(ObveFen obveFen, com.obvefen.api.ActivityListener.UserAction action,
            Map<String, String> data)
    {
        this.userAction = true;
        this.onUserActionCalled = true;
        // Only the latest map is kept. getData returns null until a user action arrives.
        this.data = data;
        this.notifyAll();
    }
    
    public Map<String, String> getData(){
    	return this.data;
    }

    @Override
    public FrameLayout viewGroupForActivity(ObveFen obveFen)
    {
        return null;
    }

    synchronized void waitAndAssertOnPrepared()
    {
        long startTime = System.currentTimeMillis();
        // Same pattern, for onPrepared. assertTrue here fails the same way the Assert.fail
        // branches do.
        while (!this.onPrepareCalled && (System.currentTimeMillis() - startTime < WAIT_TIMEOUT))
        {
            try
            {
                this.wait(WAIT_TIMEOUT);
            }
            catch (InterruptedException e)
            {
            }
        }
        Assert.assertTrue(this.onPrepareCalled);
        this.onPrepareCalled = false;
    }

    @Override
    public synchronized boolean shouldPresentAchievement(ObveFen obveFen, AchievementData achievement)
    {
        // The flag is set before returning, so a waiting
        // waitAndAssertShouldAutopresentAchievementCalled passes whether presentation is allowed
        // or refused.
        this.shouldAutopresentAchievementCalled = true;
        this.achievement = achievement;
        // The answer comes from setShouldAutopresentActivity and defaults to true.
        return this.shouldAutopresent;
    }

}
