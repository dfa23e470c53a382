/*
 * Stores named text values as UTF-8 files in one folder under the app's private files directory,
 * for JavaScript callers through Capacitor. Each method first calls abrir, which checks the name,
 * creates the folder if needed and wraps the file in an AtomicFile. escribir saves through
 * startWrite and finishWrite, leer returns the saved text or null, and eliminar deletes it.
 */
package com.calvavel.app;

import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Almacenamiento local con escritura atómica (AtomicFile): si la escritura falla a
// la mitad, el archivo no queda a medias y se conserva el guardado anterior.
@CapacitorPlugin(name = "AlmacenLocal")
public class AlmacenLocalPlugin extends Plugin {

    private static final String CARPETA = "la_conchita";

    /**
     * Throws instead of rejecting, so each caller can reject with its own code; for example
     * "datos.json" passes, while "../x" fails on the slash.
     */
    private AtomicFile abrir(PluginCall call) throws IOException {
        String nombre = call.getString("nombre");
        // Rejects null, empty, "." and "..", or any name with a character outside letters, digits,
        // '.', '_' and '-', so a slash can never reach the path.
        if (nombre == null || !nombre.matches("(?!\\.\\.?$)[A-Za-z0-9._-]+")) {
            throw new IOException("Nombre de archivo no válido");
        }
        File carpeta = new File(getContext().getFilesDir(), CARPETA);
        // Checks isDirectory first because mkdirs returns false when the folder already exists.
        if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de datos");
        }
        return new AtomicFile(new File(carpeta, nombre));
    }

    @PluginMethod
    public void escribir(PluginCall call) {
        String valor = call.getString("valor");
        if (valor == null) {
            call.reject("Falta el valor");
            return;
        }
        // Declared outside the try so the catch can roll back, and flujo stays null if abrir or
        // startWrite failed.
        AtomicFile archivo = null;
        FileOutputStream flujo = null;
        try {
            archivo = abrir(call);
            flujo = archivo.startWrite();
            flujo.write(valor.getBytes(StandardCharsets.UTF_8));
            // Until this succeeds, readers still see the previous save.
            archivo.finishWrite(flujo);
            call.resolve();
        } catch (IOException exc) {
            if (archivo != null && flujo != null) {
                archivo.failWrite(flujo);
            }
            call.reject(exc.getMessage(), "ESCRITURA", exc);
        }
    }

    @PluginMethod
    public void leer(PluginCall call) {
        try {
            JSObject resultado = new JSObject();
            AtomicFile archivo = abrir(call);
            // A missing file resolves with null rather than rejecting, so "never saved" is not
            // reported as an error.
            if (archivo.getBaseFile().exists()) {
                resultado.put("valor", new String(archivo.readFully(), StandardCharsets.UTF_8));
            } else {
                resultado.put("valor", JSObject.NULL);
            }
            call.resolve(resultado);
        } catch (IOException exc) {
            call.reject(exc.getMessage(), "LECTURA", exc);
        }
    }

    @PluginMethod
    public void eliminar(PluginCall call) {
        try {
            abrir(call).delete();
            call.resolve();
        } catch (IOException exc) {
            call.reject(exc.getMessage(), "ELIMINAR", exc);
        }
    }
}
