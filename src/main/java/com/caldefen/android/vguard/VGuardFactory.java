package com.caldefen.android.vguard;

import android.content.Context;

/**
 * Two ways in: getVGuard(Context, Builder) applies a configuration, while getVGuard(Context) and
 * getInstance() only fetch the shared manager. Per the doc below, the builder form is meant for
 * the first call.
 */
public class VGuardFactory {

    /**
     * Static and mutable. The last builder passed to getVGuard(Context, Builder) sets it for the
     * whole process, and it stays false until that happens.
     */
    public static boolean debug = false;

    /***
     * If it is the first time to get VGuard, please use {@link #getVGuard(Context ctx, Builder builder)} to initialses the default value
     * @param context    {@link Context}
     * @return A VGuard instance
     * @throws Exception
     */
    public VGuard getVGuard(Context context) throws Exception {
        // No builder is passed here. The manager sees none of the Builder settings unless a
        // builder call happened earlier.
        return VGuardManager.sharedVGuard(context);
    }

    /***
     * To instantiate the VGuard instance and update the given configurations for memory and retries for responses.
     * @param context    {@link Context}
     * @throws Exception
     */
    public void getVGuard(Context context, Builder builder) throws Exception {
        // A null builder throws NullPointerException here, before VGuardManager is touched. debug
        // is also assigned before sharedVGuard runs, so that call already sees the new value.
        debug = builder.isDebug;
        VGuardManager.sharedVGuard(context, builder);
    }


    /***
     * To get the VGuard instance only.
     * @return The VGuardManager instance
     */

    public static VGuardManager getInstance() {
        return VGuardManager.getInstance();
    }


    /**
     * Every setter returns this, so calls chain. None of them validates its input: zero or
     * negative retries, wait times and network retries are stored exactly as given.
     */
    public static class Builder {

        private boolean isDebug = false;

        private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;

        private boolean allowsArbitraryNetworking = false;

        private VGExceptionHandler vgExceptionHandler;

        /**
         * Defaults: one setup retry with a wait value of 50. A second call to the same setter
         * overwrites the first.
         */
        private int setupRetries = 1;

        private long setupRetriesWaitTime = 50L;

        /**
         * The default of -1 is returned unchanged by getNetworkRetry() unless setNetworkRetry is
         * called.
         */
        private int networkRetry = -1;

        /**
         * To enable or disable debug methods
         * @param isDebug
         *  true-use debug method
         *  false-not use debug method
         */
        public Builder setDebugable(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }


        /**
         * To set a memory configuration level.
         * @param memoryConfiguration What level of memory configuration will be used.
         * @see MemoryConfiguration
         */
        public Builder setMemoryConfiguration(MemoryConfiguration memoryConfiguration) {
            this.memoryConfiguration = memoryConfiguration;
            return this;
        }

        public Builder setAllowsArbitraryNetworking(boolean allowsArbitraryNetworking) {
            this.allowsArbitraryNetworking = allowsArbitraryNetworking;
            return this;
        }

        public Builder setVGExceptionHandler(VGExceptionHandler vgExceptionHandler) {
            this.vgExceptionHandler = vgExceptionHandler;
            return this;
        }


        /**
         * To set the times of retries for getting the correct responses for every configuration.
         * @param setupRetries
         */
        public Builder setSetupRetries(int setupRetries) {
            this.setupRetries = setupRetries;
            return this;
        }

        /**
         * To set the wait time between retries.
         * @param setupRetriesWaitTime
         */
        public Builder setRetriesWaitTime(long setupRetriesWaitTime) {
            this.setupRetriesWaitTime = setupRetriesWaitTime;
            return this;
        }

        /**
         * Provide number of network retries.
         */
        public Builder setNetworkRetry(int networkRetry) {
            this.networkRetry = networkRetry;
            return this;
        }

        /**
         * Despite the name, this returns the retry count set by setSetupRetries, not a duration.
         * The wait between retries comes from getRetriesWaitTime().
         */
        public int getRetriesTime() {
            return setupRetries;
        }

        public long getRetriesWaitTime() {
            return setupRetriesWaitTime;
        }

        public MemoryConfiguration getMemoryConfiguration() {
            return memoryConfiguration;
        }

        public boolean isAllowsArbitraryNetworking() {
            return allowsArbitraryNetworking;
        }

        public VGExceptionHandler getVgExceptionHandler() {
            return vgExceptionHandler;
        }

        public int getNetworkRetry() {
            return networkRetry;
        }
    }

}
