package com.motorola.blur.suggestions.rulechecker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host side: the app targets a platform that let services start by implicit intents, and, like
 * the platform, startService answers null when no service takes the intent.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        super.startService(service);
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(service, 0);
        return info == null ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
}
