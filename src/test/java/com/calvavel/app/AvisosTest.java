/*
 * Drives the Avisos plugin through PaginaWeb: permission requests, posting notifications, and
 * handing a notification tap back to the page as a "tocada" event. Posted notifications are read
 * from Robolectric's shadow NotificationManager. A tap is simulated by taking the Intent saved in
 * a notification's PendingIntent and then either launching a fresh activity with it or passing it
 * to onNewIntent.
 */
package com.calvavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    private static final String TOCADA = "{eventName:'tocada'}";
    /**
     * Tests read posted notifications through this shadow and switch notifications on or off with
     * it.
     */
    private final ShadowNotificationManager bandeja =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    /**
     * Not final because one test replaces it with a page started from a notification's Intent.
     */
    private PaginaWeb pagina = new PaginaWeb(null);

    private JSONObject avisos(String metodo, String opciones) throws Exception {
        return pagina.llamar("Avisos", metodo, opciones);
    }

    // What the phone sends to the app when the notification with this id is tapped.
    private Intent toque(int id) {
        return shadowOf(bandeja.getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void pedirPermisoYaConcedidoSigueAlCelular() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(avisos("pedirPermiso", "{}").getJSONObject("data").getBoolean("concedido"));
        // With notifications switched off, concedido is false even though the permission stays
        // granted.
        bandeja.setNotificationsEnabled(false);
        assertFalse(avisos("pedirPermiso", "{}").getJSONObject("data").getBoolean("concedido"));
    }

    @Test
    public void pedirPermisoLoPideYRespondeLoQueElijaElUsuario() throws Exception {
        // Without the permission there is no immediate reply: nothing has been evaluated in the
        // WebView yet, so respuesta returns null while the plugin asks the system.
        assertNull(avisos("pedirPermiso", "{}"));
        PermissionsRequest pedido = shadowOf(pagina.controlador.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, pedido.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
        // Granting first and then delivering the result plays the user accepting. The plugin then
        // answers the saved call, which respuesta reads.
        pagina.controlador.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(pagina.respuesta().getJSONObject("data").getBoolean("concedido"));
    }

    @Test
    public void mostrarPublicaElAvisoQueAbreLaApp() throws Exception {
        avisos("mostrar", "{id:7,titulo:'Pedido nuevo',texto:'Mesa 4',canal:'pedidos',destino:{pedido:7}}");
        Notification aviso = bandeja.getNotification(7);
        assertEquals("pedidos", aviso.getChannelId());
        assertEquals("Pedido nuevo", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mesa 4", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF178A45, aviso.color);
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((aviso.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(aviso.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), toque(7).getComponent().getClassName());
        // destino reaches the activity as a JSON string in the aviso_destino extra.
        assertEquals("{\"pedido\":7}", toque(7).getStringExtra("aviso_destino"));

        avisos("mostrar", "{id:8,titulo:'Hola'}");
        // Without canal, the notification goes to the mensajes channel.
        assertEquals("mensajes", bandeja.getNotification(8).getChannelId());
    }

    @Test
    public void mostrarRechazaSinIdOTitulo() throws Exception {
        for (String opciones : new String[] { "{titulo:'Hola'}", "{id:1}" }) {
            assertEquals("Faltan datos de la notificación",
                    avisos("mostrar", opciones).getJSONObject("error").getString("message"));
        }
        // Neither rejected call may post anything.
        assertEquals(0, bandeja.size());
    }

    @Test
    public void tocadaAlAbrirLaAppSeGuardaHastaQueLaPaginaEscucha() throws Exception {
        avisos("mostrar", "{id:3,titulo:'Mensaje',destino:{chat:'ana'}}");
        // Tears the running activity down so the tap has to start the app from scratch.
        pagina.controlador.pause().stop().destroy();
        // The new page launches MainActivity with the tap's Intent as its starting Intent.
        pagina = new PaginaWeb(toque(3));
        // Registering the listener delivers the stored tap at once, with destino as the event
        // data.
        JSONObject evento = avisos("addListener", TOCADA);
        assertEquals("ana", evento.getJSONObject("data").getString("chat"));
        // The second addListener gets no reply, so respuesta still returns the first event with
        // callbackId "1": the stored tap is handed over only once.
        assertEquals(evento.toString(), avisos("addListener", TOCADA).toString());
    }

    @Test
    public void tocadaConLaAppAbiertaLlegaPorOnNewIntent() throws Exception {
        avisos("addListener", TOCADA);
        avisos("mostrar", "{id:4,titulo:'Inventario',destino:{producto:'pan'}}");
        pagina.controlador.newIntent(toque(4));
        JSONObject evento = pagina.respuesta();
        // Callback "1" is the addListener call, not mostrar (which was "2"), so the tap reaches
        // the registered listener.
        assertEquals("1", evento.getString("callbackId"));
        assertEquals("pan", evento.getJSONObject("data").getString("producto"));

        pagina.controlador.newIntent(toque(4).putExtra("aviso_destino", "no es JSON"));
        // An aviso_destino that is not valid JSON sends nothing, so the last reply is still the
        // earlier event.
        assertEquals(evento.toString(), pagina.respuesta().toString());
    }
}
