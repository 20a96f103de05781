/*
 * Repeatedly re-authenticates with the stored credentials on a background java.util.Timer, using a
 * short period while logged out and a long one while logged in. The static start, stop and restart
 * methods share one timer field under the class lock. Each timer run executes a LoginTimerTask
 * that reads four stored credential strings and logs in by the one-all route or the two-argument
 * route. On failure it logs out, and it reschedules the timer only when the login state flips.
 */
package com.mirafen.intellij.plugin;

import com.mirafen.entities.User;
import com.mirafen.utils.WebConnector;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class LoginPoller {

    private static Timer loginTimer = null;

    /**
     * 3 * 60 * 1000 = 180000 ms, the period used while not logged in.
     */
    public static final int PERIOD_NOT_LOGGED = 3 * 60 * 1000;
    /**
     * 25 * 60 * 1000 = 1500000 ms, the period used while logged in.
     */
    public static final int PERIOD_LOGGED = 25 * 60 * 1000;

    protected static Logger log = Logger.getLogger(LoginPoller.class);

    /**
     * The first run happens immediately (delay 0) and then repeats every period ms; each call
     * creates a new Timer and stores it in the shared field.
     */
    public static synchronized void start(int period) {
        loginTimer = new Timer();
        loginTimer.schedule(new LoginTimerTask(), 0, period);
    }

    public static synchronized void stop() {
        if (loginTimer != null) {
            loginTimer.cancel();
        }
    }

    /**
     * Unlike start, the first run waits a full period, so a restart called from inside a running
     * task does not poll again at once. Cancelling a Timer from its own task is allowed by
     * java.util.Timer: the current run finishes and no later runs happen.
     */
    public static synchronized void restart(int newPeriod) {
        if (loginTimer != null) {
            loginTimer.cancel();
        }
        loginTimer = new Timer();
        loginTimer.schedule(new LoginTimerTask(), newPeriod, newPeriod);
    }

    private static class LoginTimerTask extends TimerTask {

        public LoginTimerTask() {
        }

        public void run() {
            log.info("Starting Login Poller");

            String[] credentials = IdeaUtils.getCredentials();

            // Index 0 and 1 go to the two-argument login, index 2 to the one-all login, and index
            // 3 is parsed as the flag choosing between them.
            if (credentials == null || credentials.length != 4) {
                log.error("Invalid stored credentials");
                return;
            }

            // The login state before this attempt, compared with the result below to detect a
            // transition.
            boolean previouslyLoggedIn = WebConnector.get().isLogged();
            User loggedUser = null;
            // parseBoolean is true only for "true" in any case, so any other value, such as "yes",
            // takes the two-argument login.
            if (Boolean.parseBoolean(credentials[3])) {
                // When already logged in, the login goes straight to WebConnector; otherwise the
                // IdeaUtils variants are used.
                if (previouslyLoggedIn) {
                    loggedUser = WebConnector.get().loginWithOneAll(credentials[2]);
                } else {
                    loggedUser = IdeaUtils.loginWithOneAll(credentials[2]);
                }
            } else {
                if (previouslyLoggedIn) {
                    loggedUser = WebConnector.get().login(credentials[0], credentials[1]);
                } else {
                    loggedUser = IdeaUtils.login(credentials[0], credentials[1]);
                }
            }

            // A null user and a user whose isValid is false both count as a failed login.
            boolean loggedIn = loggedUser != null && loggedUser.isValid();

            if (!loggedIn) {
                IdeaUtils.logout();
            }

            // Only transitions change the period: out to in switches to 25 minutes, and in to out
            // switches to 3 minutes. An unchanged state keeps the current schedule.
            if ((!previouslyLoggedIn) && loggedIn) {
                log.info("Restarting polling with period (PERIOD_LOGGED): " + PERIOD_LOGGED);
                restart(PERIOD_LOGGED);
            } else if (previouslyLoggedIn && (!loggedIn)) {
                log.info("Restarting polling with period (PERIOD_NOT_LOGGED): " + PERIOD_NOT_LOGGED);
                // The login status is reset before the timer is rescheduled at the logged-out
                // period.
                WebConnector.get().resetLoginStatus();
                restart(PERIOD_NOT_LOGGED);
            }

            log.info("Ending Login Poller");
        }
    }
}
