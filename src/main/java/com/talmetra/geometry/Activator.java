package com.talmetra.geometry;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {
    
    /**
     * The plug-in ID
     */
    public static final String ID = IDUtilities.id(Activator.class);

    /**
     * The shared instance
     */
    private static Activator plugin;
    
    /**
     * Log class.
     */
    public Log log = Log.get(this);
    
    /**
     * The constructor
     */
    public Activator() {
        // Each construction replaces the shared instance, so getDefault returns the most recently
        // constructed one.
        Activator.setPlugin(this);
        
    }
    
    private static void setPlugin(Activator inPlugin) {
        Activator.plugin = inPlugin;
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        // If called before the platform creates the plug-in, this prints a warning to stderr and
        // makes a fallback instance, so it never returns null.
        if(Activator.plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            Activator.setPlugin(new Activator());
        }
        return Activator.plugin;
    }
    
}
