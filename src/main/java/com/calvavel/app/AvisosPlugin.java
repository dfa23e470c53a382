package com.calvavel.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

// Avisos de la bandeja: notificaciones del celular para mensajes de clientes, pedidos
// e inventario.
@CapacitorPlugin(
    name = "Avisos",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "avisos")
    }
)
public class AvisosPlugin extends Plugin {

    private static final String EXTRA_DESTINO = "aviso_destino";

    @Override
    public void load() {
        // Channels must exist before mostrar posts to them; on Android 8+ a notification on an
        // unknown channel is not shown. Re-creating an existing channel is harmless.
        crearCanales();
        // Si la app se abrió tocando un aviso, avisa a la interfaz enseguida.
        revisarToque(getActivity().getIntent());
    }

    // La app ya está abierta y llega un aviso nuevo tocado.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        revisarToque(intent);
    }

    // Cuando alguien toca un aviso de la bandeja, el celular abre la app con los
    // datos del aviso. Aquí se los pasamos a la interfaz, que decide a dónde ir.
    private void revisarToque(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_DESTINO)) {
            try {
                // The true argument keeps the event until a listener attaches, because at load
                // time the interface may not be listening yet.
                notifyListeners("tocada", new JSObject(intent.getStringExtra(EXTRA_DESTINO)), true);
            } catch (JSONException ignorado) {
                // Datos ilegibles: se abre la app sin saltar a ningún lado.
            }
            // Removing the extra stops the same tap from being reported again when this intent is
            // checked later.
            intent.removeExtra(EXTRA_DESTINO);
        }
    }

    // Tres canales: mensajes, pedidos e inventario.
    private void crearCanales() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager gestor = getContext().getSystemService(NotificationManager.class);
        gestor.createNotificationChannel(new NotificationChannel(
            "mensajes", "Mensajes de clientes", NotificationManager.IMPORTANCE_HIGH));
        gestor.createNotificationChannel(new NotificationChannel(
            "pedidos", "Pedidos", NotificationManager.IMPORTANCE_HIGH));
        gestor.createNotificationChannel(new NotificationChannel(
            "inventario", "Inventario", NotificationManager.IMPORTANCE_HIGH));
    }

    @PluginMethod
    public void pedirPermiso(PluginCall call) {
        // Below Android 13 there is no runtime permission to ask for. The reply reflects
        // areNotificationsEnabled, which is also false if the user turned notifications off in
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("avisos") != PermissionState.GRANTED) {
            requestPermissionForAlias("avisos", call, "alResponderPermiso");
        } else {
            responderPermiso(call);
        }
    }

    @PermissionCallback
    private void alResponderPermiso(PluginCall call) {
        responderPermiso(call);
    }

    private void responderPermiso(PluginCall call) {
        JSObject resultado = new JSObject();
        resultado.put("concedido",
            NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(resultado);
    }

    @PluginMethod
    public void mostrar(PluginCall call) {
        Integer id = call.getInt("id");
        String titulo = call.getString("titulo");
        String texto = call.getString("texto", "");
        String canal = call.getString("canal", "mensajes");
        JSObject destino = call.getObject("destino", new JSObject());
        // id is required because it identifies both the notification and its PendingIntent.
        if (id == null || titulo == null) {
            call.reject("Faltan datos de la notificación");
            return;
        }

        Context contexto = getContext();
        // Al tocar el aviso: se abre la app y se la despierta (SINGLE_TOP) con los
        // datos del aviso, para que sepa a dónde saltar.
        Intent intentLanzar = contexto.getPackageManager()
                .getLaunchIntentForPackage(contexto.getPackageName());
        // With SINGLE_TOP, a running app receives the tap through handleOnNewIntent instead of
        // opening a second copy.
        intentLanzar.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentLanzar.putExtra(EXTRA_DESTINO, destino.toString());
        // Using id as the request code gives each notification its own PendingIntent. Reusing an
        // id replaces the earlier destination because of FLAG_UPDATE_CURRENT.
        PendingIntent alTocar = PendingIntent.getActivity(contexto, id, intentLanzar,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // canal must be "mensajes", "pedidos" or "inventario" to match a channel created in
        // crearCanales.
        NotificationCompat.Builder constructor = new NotificationCompat.Builder(contexto, canal)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setColor(0xFF178A45)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(alTocar);

        try {
            NotificationManagerCompat.from(contexto).notify(id, constructor.build());
            call.resolve();
        } catch (SecurityException exc) {
            call.reject("Sin permiso de notificaciones", "PERMISO", exc);
        }
    }
}
