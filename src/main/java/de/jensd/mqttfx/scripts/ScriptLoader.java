/*
 * Turns a script file into a Script: the file is read as UTF-8 relative to a root path, evaluated
 * in a Nashorn engine with variables supplied by the caller, and its global functions are exposed
 * through the Script interface. init must run, as the container's @PostConstruct hook, before
 * load, because it sets both the root and the engine.
 */
package de.jensd.mqttfx.scripts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptLoader {

    private static final String ENGINE_NAME_NASHORN = "nashorn";
    private static final String DEFAULT_SCRIPT_ROOT_PATH = ".";

    private ScriptEngine engine;
    Path scriptRootPath;

    @PostConstruct
    public void init() {
        scriptRootPath = Paths.get(DEFAULT_SCRIPT_ROOT_PATH);
        final ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName(ENGINE_NAME_NASHORN);
    }

    public Script load(Path path, Map<String, Object> bindings) {
        String content = null;
        try {
            // Path.resolve returns an absolute path unchanged, so absolute paths bypass the root,
            // while relative ones are taken against ".".
            content = new String(Files.readAllBytes(scriptRootPath.resolve(path)), "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load script from '" + path + "'! ", ex);
        }
        final Invocable invocable = (Invocable) engine;
        try {
            final Bindings b = engine.createBindings();
            b.putAll(bindings);
            // The fresh bindings replace the engine scope before eval, so the script's top-level
            // code sees the map's entries as globals and nothing from an earlier load remains in
            // that scope.
            engine.setBindings(b, ScriptContext.ENGINE_SCOPE);
            engine.eval(content);
        } catch (ScriptException ex) {
            throw new IllegalStateException("Cannot evaluate script '" + path + "'! ", ex);
        }
        // getInterface maps Script.execute onto a global function named execute; if the script
        // defines none, the library returns null.
        return invocable.getInterface(Script.class);
    }
}
