package com.solvavex.solitaire.modules;

/**
 * A part of the app that ModuleManager creates and destroys with it.
 */
public interface IModule {

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * True for modules that live as long as the app; ModuleManager destroys them only when asked
     * to destroy global modules too.
     */
    boolean isGlobal();
}
