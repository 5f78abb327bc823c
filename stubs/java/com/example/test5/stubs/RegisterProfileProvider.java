package com.example.test5.stubs;

import android.provider.ContactsContract;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Part of the device stand-in: registers the contacts profile stand-in (ProfileProvider) at each
 * Robolectric run, before the application is created, as the phone has its contacts provider
 * before an app starts.
 */
public class RegisterProfileProvider implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ProfileProvider());
    }
}
