/*
 * Registry of app modules keyed by the Module enum. init builds the map, always adding the
 * end-game timer, purchase validator and country helper, and adding the rest only when their
 * feature flags are on. onCreate forwards creation to every registered module, while onDestroy
 * tears modules down and unregisters them. get returns null for any module that is not registered.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.helpers.GrowMobileHelper;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.tourney.stats.StatsHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zenvevik.android.utils.Logger;

public class ModuleManager 
{
    public enum Module
    {
        TIMER_STORE,
        TIMER_END_GAME,
        PURCHASE_VALIDATOR,
        CONTROL_HANDLER,
        COUNTRY_HELPER,
        SOUND_MANAGER,
        AVATAR_PACKAGE_HANDLER,
        GROWMOBILE_HELPER,
        STATS_HANDLER,
    }

    /**
     * Null until init runs; onCreate and onDestroy iterate it without a null check, so init must
     * come first.
     */
    HashMap<Module,IModule> moduleMap;

    public void init(Context context)
    {
        Logger.d("init ");
        moduleMap = new HashMap<Module,IModule>();
        moduleMap.put(Module.TIMER_END_GAME,new EndGameTimer());
        moduleMap.put(Module.PURCHASE_VALIDATOR,new PurchaseValidator(context));
        if(Config.enabled(FeatureDef.FT_CDN_CONTROL))
        {
            moduleMap.put(Module.CONTROL_HANDLER, new ConfigHandler(context));
        }
        moduleMap.put(Module.COUNTRY_HELPER,new CountryHelper(context));
        if(Config.enabled(FeatureDef.FT_SOUNDS))
        {
            moduleMap.put(Module.SOUND_MANAGER,new SoundPoolManager(context));
        }

        if(Config.enabled(FeatureDef.FT_CDN_AVATAR_ONTHEFLY))
        {
            moduleMap.put(Module.AVATAR_PACKAGE_HANDLER,new AvatarPackageHandler(context));
        }
        if(Config.enabled(FeatureDef.FT_GROWMOBILE))
        {
            moduleMap.put(Module.GROWMOBILE_HELPER,new GrowMobileHelper(context));
        }

        if(Config.enabled(FeatureDef.FT_STATS_LOCAL))
        {
            moduleMap.put(Module.STATS_HANDLER,new StatsHandler(context));
        }

    }

    public void onCreate()
    {
        Collection<IModule> mods = moduleMap.values();
        for (IModule module : mods)
        {
            module.onCreate();
        }
    }

    /**
     * With destroyGlobal false, only modules whose isGlobal is false are destroyed and removed,
     * and global ones such as ConfigHandler, CountryHelper and EndGameTimer stay registered. Keys
     * are gathered first and removed after the loop so the map is not modified while it is
     * iterated.
     */
    public void onDestroy(boolean destroyGlobal)
    {
        Set<Module> modsToDestroy = new HashSet<Module>();
        for (Map.Entry<Module,IModule> mod : moduleMap.entrySet())
        {
            IModule value = mod.getValue();
            if(!value.isGlobal() || destroyGlobal)// global modules are kept unless explicitly requested
            {
                value.onDestroy();
                modsToDestroy.add(mod.getKey());
            }
        }
        moduleMap.keySet().removeAll(modsToDestroy);
    }

    public IModule get(Module type)
    {
        if(moduleMap != null)
        {
            return moduleMap.get(type);
        }
        return null;
    }

    /**
     * Returns null both when the module is absent and when it is not of type t, since the
     * ClassCastException is swallowed.
     */
    public <T extends IModule> T get(Module type, Class<T> t)
    {
        IModule mod = get(type);
        T returnVal = null;
        try
        {
            returnVal = t.cast(mod);
        }
        catch(ClassCastException ex)
        {

        }
        return returnVal;
    }
}
