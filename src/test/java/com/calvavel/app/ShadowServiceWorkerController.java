/*
 * Under Robolectric, ServiceWorkerController.getInstance returns a fresh controller whose settings
 * are null and whose client setter ignores its argument.
 */
package com.calvavel.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in: Robolectric has no WebView provider for the real one; service workers do nothing here.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers receive null instead of a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            }
        };
    }
}
