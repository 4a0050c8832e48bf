/*
 * Stand-in for the analytics service's exception parser, which is not served to this build. It
 * describes a throwable in one line: its class and message, the thread, and the first frame in the
 * app's own packages (or in the given ones).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

public class StandardExceptionParser {

    private final Collection<String> packages;

    public StandardExceptionParser(Context context, Collection<String> packages) {
        this.packages = packages != null ? packages : Collections.singletonList(context.getPackageName());
    }

    public String getDescription(String threadName, Throwable throwable) {
        // This describes the throwable itself, while the real parser describes its innermost
        // cause.
        StringBuilder description = new StringBuilder(throwable.getClass().getSimpleName());
        if (throwable.getMessage() != null) {
            description.append(": ").append(throwable.getMessage());
        }
        for (StackTraceElement frame : throwable.getStackTrace()) {
            if (inPackages(frame.getClassName())) {
                description.append(" (@").append(frame.getClassName()).append(':')
                        .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
                break;
            }
        }
        return description.append(" {").append(threadName).append('}').toString();
    }

    private boolean inPackages(String className) {
        for (String name : packages) {
            if (className.startsWith(name)) {
                return true;
            }
        }
        return false;
    }
}
