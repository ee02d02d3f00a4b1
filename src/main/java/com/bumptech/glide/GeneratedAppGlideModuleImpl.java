package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.galridex.reader.utility.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The part of Glide's generated API that its annotation processor would write beside GlideRequests:
 * Glide finds this class by name and asks it for the factory that makes every request manager a
 * GlideRequests, so that GlideApp.with(...) can hand out the app's own request type.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
