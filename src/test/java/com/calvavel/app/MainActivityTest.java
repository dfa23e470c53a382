/*
 * Checks that MainActivity, once started, has the AlmacenLocal and Avisos plugins registered on
 * its Capacitor bridge and has created the mensajes, pedidos and inventario notification channels.
 */
package com.calvavel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void arrancaConSusDosPluginsYLosCanales() {
        PaginaWeb pagina = new PaginaWeb(null);
        assertTrue(pagina.bridge.getPlugin("AlmacenLocal").getInstance() instanceof AlmacenLocalPlugin);
        assertTrue(pagina.bridge.getPlugin("Avisos").getInstance() instanceof AvisosPlugin);
        NotificationManager gestor = pagina.controlador.get().getSystemService(NotificationManager.class);
        for (String canal : new String[] { "mensajes", "pedidos", "inventario" }) {
            // The channel id is used as the failure message, so a failure names the missing
            // channel.
            assertNotNull(canal, gestor.getNotificationChannel(canal));
        }
    }
}
