/*
 * Extends React Native's main package so that the Networking native module is built with an
 * interceptor creator that adds TSInterceptor to its OkHttp client. getModule answers the
 * Networking name directly and forwards other names to a new instance of the parent class.
 * getNativeModules asks such an instance for its module specs, then swaps the first Networking
 * spec for one that builds the intercepted module. Building that spec tries a (Class, Provider)
 * constructor on ModuleSpec and then a static nativeModuleSpec factory, and each reflective
 * failure is swallowed.
 */
package com.valvivik.net.react;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.shell.MainPackageConfig;
import com.valvivik.net.okhttp3.TSInterceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Provider;

import okhttp3.Interceptor;

public class MainReactPackage extends com.facebook.react.shell.MainReactPackage {
    /**
     * Null when the no-argument constructor is used; newParent reads it to decide how to construct
     * the parent instance.
     */
    private MainPackageConfig config;

    public MainReactPackage() {
        super();
    }

    public MainReactPackage(MainPackageConfig config) {
        super(config);
        this.config = config;
    }

    /**
     * Gives a fresh TSInterceptor each time the networking module asks its creators for
     * interceptors.
     */
    public class TSInterceptorCreator implements NetworkInterceptorCreator {
        @Override
        public Interceptor create() {
            return new TSInterceptor();
        }
    }


    public final ModuleSpec createNetworkingSpec(final ReactApplicationContext context, ModuleSpec spec) {
        // Each get() builds a new NetworkingModule whose only interceptor creator is
        // TSInterceptorCreator; nothing is built until the spec's provider is called.
        Provider provider = new Provider<NativeModule>() {
            @Override
            public NativeModule get() {
                List<NetworkInterceptorCreator> interceptors = new ArrayList<>();
                interceptors.add(new TSInterceptorCreator());
                return new NetworkingModule(context, interceptors);
            }
        };
        // ModuleSpec with a (Class, Provider) constructor
        try {
            Constructor<ModuleSpec> constructor = ModuleSpec.class.getConstructor(Class.class, Provider.class);
            return constructor.newInstance(NetworkingModule.class, provider);
        } catch (Exception e) {
            // ignore exception, fall back to the static factory method
        }

        // ModuleSpec with a static nativeModuleSpec(Class, Provider) factory
        try {
            Method nativeModuleSpecMethod = ModuleSpec.class.getMethod("nativeModuleSpec", Class.class, Provider.class);
            nativeModuleSpecMethod.setAccessible(true);
            // Invoked with a null target because the factory is static. If neither route works,
            // the unchanged spec is returned, and that module is built without TSInterceptor.
            return (ModuleSpec) nativeModuleSpecMethod.invoke(null, NetworkingModule.class, provider);
        } catch (Exception e) {
            // ignore exception, keep the original spec
        }

        return spec;
    }

    public final List<ModuleSpec> replaceNetworkingSpec(ReactApplicationContext context, List<ModuleSpec> specs) {
        // Works on a copy, so the caller's list is left as it was.
        List<ModuleSpec> newSpecs = new ArrayList<>(specs);
        for (int i = 0; i < newSpecs.size(); i++) {
            ModuleSpec moduleSpec = newSpecs.get(i);
            if (moduleSpec.getType() != null) {
                Class cls = moduleSpec.getType();
                if (NetworkingModule.class.equals(cls)) {
                    // only the first Networking spec is replaced
                    newSpecs.set(i, createNetworkingSpec(context, moduleSpec));
                    return newSpecs;
                }
            } else {
                // spec without a type: match by module name
                try {
                    Method getNameMethod = ModuleSpec.class.getMethod("getName");
                    getNameMethod.setAccessible(true);
                    // getName is found by reflection; if it fails for one spec, the loop moves on
                    // to the next.
                    if ("Networking".equals(getNameMethod.invoke(moduleSpec))) {
                        newSpecs.set(i, createNetworkingSpec(context, moduleSpec));
                        return newSpecs;
                    }
                } catch (Exception e) {
                    // ignore exception
                }
            }
        }
        // With no Networking spec found, the copy is returned with the same entries.
        return newSpecs;
    }

    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        if ("Networking".equals(name)) {
            // Uses the same interceptor setup as the provider in createNetworkingSpec, but builds
            // the module right away on each call.
            List<NetworkInterceptorCreator> interceptors = Arrays.asList(new NetworkInterceptorCreator[]{new TSInterceptorCreator()});
            return new NetworkingModule(reactContext, interceptors);
        }

        NativeModule module = null;
        try {
            // super.getClass() is the runtime class, so this looks up the parent of the runtime
            // class. The call runs on a fresh instance made with this package's configuration, not
            // on this one.
            Class superCls = super.getClass().getSuperclass();
            Method getModuleMethod = superCls.getMethod("getModule", String.class, ReactApplicationContext.class);
            getModuleMethod.setAccessible(true);
            module = (NativeModule) getModuleMethod.invoke(newParent(superCls), name, reactContext);
        } catch (Exception e) {
            // ignore exception
        }

        // Null when any reflective step fails.
        return module;
    }

    private Object newParent(Class parentCls) throws Exception {
        // Mirrors how this package was built: the no-argument constructor when no config was
        // given, otherwise the MainPackageConfig constructor.
        return config == null ? parentCls.newInstance() : parentCls.getConstructor(MainPackageConfig.class).newInstance(config);
    }

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext context) {
        List<ModuleSpec> moduleSpecs = null;
        try {
            Class superCls = super.getClass().getSuperclass();
            Method getNativeModulesMethod = superCls.getMethod("getNativeModules", ReactApplicationContext.class);
            getNativeModulesMethod.setAccessible(true);
            // The parent's specs come from a fresh parent instance, as in getModule. A failure
            // there leaves the result null, while a failure inside replaceNetworkingSpec leaves
            // the parent's unmodified list.
            moduleSpecs = (List<ModuleSpec>) getNativeModulesMethod.invoke(newParent(superCls), context);
            moduleSpecs = replaceNetworkingSpec(context, moduleSpecs);
        } catch (Exception e) {
            // ignore exception
        }
        return moduleSpecs;
    }
}
