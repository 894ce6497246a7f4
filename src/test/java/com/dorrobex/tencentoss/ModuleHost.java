/*
 * Runs TencentOSSModule under Robolectric from a text file of calls, with the file name and the
 * VOD host taken from system properties. Each line is either onClean or a method name followed by
 * its JSON arguments, which is looked up as jsmethod_<name> and invoked by reflection, and every
 * callback is printed with its ret and err. After each line the loop waits until no call or
 * callback has happened for a second, so the next call starts only after a quiet second.
 */
package com.dorrobex.tencentoss;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.internal.ModuleOwner;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;

import vod.VodServer;

/**
 * The start: does the engine's part for a calls file, one call a line, "method {json}" or "onClean".
 * mvn -q test -Dtest=ModuleHost -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    private final Object lock = new Object();
    /**
     * Time of the last call or callback; written under the lock by the reading loop and callback
     * threads but read without it in the wait loop, hence volatile.
     */
    private volatile long lastCallback;

    @Test
    public void run() throws Exception {
        if (System.getProperty("vod.host") == null) {
            // Port 0 lets the local server take a free port; a vod.host given on the command line
            // sends the publish posts there instead.
            System.setProperty("vod.host", "http://127.0.0.1:" + VodServer.start(0).getAddress().getPort());
        }
        TencentOSSModule module = new TencentOSSModule(new UZWebView(RuntimeEnvironment.getApplication()));
        BufferedReader calls = new BufferedReader(new FileReader(System.getProperty("calls", "calls.txt")));
        String line;
        while ((line = calls.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Holding the lock during the call makes a callback from another thread print only
            // after the call returns; setting the time first starts the quiet second at the call.
            synchronized (lock) {
                lastCallback = System.currentTimeMillis();
                if (line.equals("onClean")) {
                    module.onClean();
                } else {
                    // E.g. the line uploadFile {bucketName:'b'} gives the method uploadFile, and
                    // call passes the text after the name as the arguments.
                    call(module, line.split("\\s", 2)[0], line);
                }
            }
            // the next line waits until callbacks have been quiet for a second
            while (System.currentTimeMillis() - lastCallback < 1000) {
                Thread.sleep(100);
            }
        }
        calls.close();
    }

    private void call(TencentOSSModule module, final String method, String line) throws Exception {
        UZModuleContext context = new UZModuleContext(line.substring(method.length()), new ModuleOwner() {
            @Override
            public void callback(UZModuleContext context, JSONObject ret, JSONObject err, boolean delete) {
                synchronized (lock) {
                    System.out.println(method + " ret=" + ret + (err == null ? "" : " err=" + err));
                    lastCallback = System.currentTimeMillis();
                }
            }
        });
        try {
            // An exception thrown inside the method comes back wrapped by invoke and ends the run.
            TencentOSSModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        } catch (NoSuchMethodException e) {
            // A name with no matching jsmethod_ method is reported and the next line is read.
            System.out.println(method + " is no method of the module");
        }
    }
}
