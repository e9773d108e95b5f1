// Stand-in for the rate-this-app library (not served by any registry here): init keeps the
// config and nothing more; no rating dialog is shown.
package com.kobakei.ratethisapp;

public final class RateThisApp {
    private static Config config;

    private RateThisApp() {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static final class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }
}
