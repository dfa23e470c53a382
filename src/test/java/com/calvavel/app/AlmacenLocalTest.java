/*
 * Checks the AlmacenLocal plugin's escribir, leer and eliminar methods end to end: each call goes
 * through PaginaWeb as the page would send it, and the test reads the JSON reply the bridge sends
 * back. JUnit makes a new instance for each test, so each test gets its own activity. One test
 * also checks the written value directly on disk under the app's files directory.
 */
package com.calvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AlmacenLocalTest {
    private final PaginaWeb pagina = new PaginaWeb(null);

    private JSONObject almacen(String metodo, String opciones) throws Exception {
        return pagina.llamar("AlmacenLocal", metodo, opciones);
    }

    private Object leer(String nombre) throws Exception {
        // The single-quoted options parse because org.json is lenient. The stored value sits under
        // data.valor in the reply.
        return almacen("leer", "{nombre:'" + nombre + "'}").getJSONObject("data").get("valor");
    }

    @Test
    public void escribirGuardaYReemplaza() throws Exception {
        almacen("escribir", "{nombre:'pedidos.json',valor:'uno'}");
        assertTrue(almacen("escribir", "{nombre:'pedidos.json',valor:'dos'}").getBoolean("success"));
        // The file lives in the la_conchita folder under getFilesDir, with the given name as its
        // file name. The second write replaced the first instead of appending, so the file holds
        // only "dos".
        File archivo = new File(pagina.controlador.get().getFilesDir(), "la_conchita/pedidos.json");
        assertEquals("dos", new String(Files.readAllBytes(archivo.toPath()), "UTF-8"));
    }

    @Test
    public void leerDevuelveLoGuardadoVacioIncluidoONull() throws Exception {
        almacen("escribir", "{nombre:'vacio',valor:''}");
        assertEquals("", leer("vacio"));
        // "nada" was never written, so it comes back as JSONObject.NULL, not as an empty string
        // like the empty file.
        assertEquals(JSONObject.NULL, leer("nada"));
    }

    @Test
    public void eliminarBorraExistaONo() throws Exception {
        almacen("escribir", "{nombre:'x',valor:'1'}");
        assertTrue(almacen("eliminar", "{nombre:'x'}").getBoolean("success"));
        assertEquals(JSONObject.NULL, leer("x"));
        // Deleting a name that no longer exists still reports success.
        assertTrue(almacen("eliminar", "{nombre:'x'}").getBoolean("success"));
    }

    @Test
    public void rechazaSinValorYNombresNoValidos() throws Exception {
        assertError("Falta el valor", "", almacen("escribir", "{nombre:'x'}"));
        // A missing nombre, "..", and a name containing a slash all count as invalid, and each
        // operation reports its own code.
        assertError("Nombre de archivo no válido", "ESCRITURA", almacen("escribir", "{valor:'1'}"));
        assertError("Nombre de archivo no válido", "LECTURA", almacen("leer", "{nombre:'..'}"));
        assertError("Nombre de archivo no válido", "ELIMINAR", almacen("eliminar", "{nombre:'a/b'}"));
    }

    private static void assertError(String mensaje, String codigo, JSONObject respuesta) throws Exception {
        JSONObject error = respuesta.getJSONObject("error");
        assertEquals(mensaje, error.getString("message"));
        // optString returns "" when code is absent, so an expected empty code also matches a reply
        // with no code at all.
        assertEquals(codigo, error.optString("code"));
    }
}
