/*
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.StandardExceptionParser (Play services).
 * Describes a Throwable as "ExceptionName (@Class:method:line) {threadName}", taking the first stack frame in
 * the app's package or the given packages, else the top frame.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser
{
	private final List<String> mPackages = new ArrayList<String>();

	public StandardExceptionParser(Context context, Collection<String> additionalPackages)
	{
		mPackages.add(context.getPackageName());
		if (additionalPackages != null)
			mPackages.addAll(additionalPackages);
	}

	public String getDescription(String threadName, Throwable t)
	{
		StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] trace = t.getStackTrace();
		StackTraceElement at = trace.length > 0 ? trace[0] : null;
		for (StackTraceElement element : trace)
		{
			if (isInPackages(element.getClassName()))
			{
				at = element;
				break;
			}
		}
		if (at != null)
			sb.append(" (@").append(at.getClassName()).append(':').append(at.getMethodName()).append(':').append(at.getLineNumber()).append(')');
		sb.append(" {").append(threadName).append('}');
		return sb.toString();
	}

	private boolean isInPackages(String className)
	{
		for (String pkg : mPackages)
		{
			if (className.startsWith(pkg + "."))
				return true;
		}
		return false;
	}
}
