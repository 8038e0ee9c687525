/*
 * Copies option-related service objects. Each public clone overload either defers to the object's
 * own clone method, when its type offers one, or builds a new instance of the same class
 * reflectively and copies state across through getters and setters. Modifiers get their target
 * plus, for grayers, suppressors and assigners, their state or value; factories, other validators
 * and other providers get a bare new instance. Reflective failures are reported through the shared
 * logger and yield null.
 */
package com.microchip.crownking.opt.util;

import com.microchip.crownking.PackageLogging;
import com.microchip.crownking.opt.BooleanOption;
import com.microchip.crownking.opt.CloneableValidator;
import com.microchip.crownking.opt.EnumOption;
import com.microchip.crownking.opt.EnumOptionSelectionProvider;
import com.microchip.crownking.opt.Option;
import com.microchip.crownking.opt.OptionProvider;
import com.microchip.crownking.opt.PackageLoggingImpl;
import com.microchip.crownking.opt.Version;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

//-----------------------------------------------------------------------------
/**
 * Implements a class cloner based on get/set operations.
 * 
 * New instances are created through the public no-argument constructor of the
 * original's class, and their state is then copied over.
 */
public class ServiceProviderCloner
{
	final static private Logger logger =
		PackageLoggingImpl.getInstance().getLogger();


	// Cloning API
	//-------------------------------------------------------------------------
	static public Version.Factory clone(Version.Factory factory)
	{
		// The new factory comes only from the no-argument constructor; no state is copied.
		return (Version.Factory)newInstanceFromObject(factory);
	}


	static public Option.Modifier clone(Option.Modifier modifier)
	{
		Option.Modifier newModifier =
			(Option.Modifier)newInstanceFromObject(modifier);

		// The target is copied for every modifier kind, before any kind-specific state.
		newModifier.setTarget(modifier.getTarget());
		// Testing the new instance matches testing the original because both share one class,
		// which keeps the casts of modifier below valid. Only the first matching branch runs, and
		// modifier types outside these four get just their target.
		if (newModifier instanceof Option.Grayer)
		{
			Option.Grayer grayer = (Option.Grayer)modifier;
			Option.Grayer newGrayer = (Option.Grayer)newModifier;
			newGrayer.setState(grayer.getState());
		}
		else
		if (newModifier instanceof Option.Suppressor)
		{
			Option.Suppressor suppressor = (Option.Suppressor)modifier;
			Option.Suppressor newSuppressor = (Option.Suppressor)newModifier;
			newSuppressor.setState(suppressor.getState());
		}
		else
		if (newModifier instanceof BooleanOption.Assigner)
		{
			BooleanOption.Assigner assigner = (BooleanOption.Assigner)modifier;
			BooleanOption.Assigner newAssigner =
				(BooleanOption.Assigner)newModifier;

			newAssigner.setValue(assigner.getValue());
		}
		else
		if (newModifier instanceof EnumOption.Assigner)
		{
			EnumOption.Assigner assigner = (EnumOption.Assigner)modifier;
			EnumOption.Assigner newAssigner = (EnumOption.Assigner)newModifier;
			newAssigner.setValue(assigner.getValue());
		}

		return newModifier;
	}


	static public Option.Validator clone(Option.Validator validator)
	{
		// Validators that clone themselves are trusted to copy their own state; others get a fresh
		// instance with nothing copied.
		if (validator instanceof CloneableValidator)
		{
			CloneableValidator cloneable = (CloneableValidator)validator;
			return cloneable.clone();
		}

		return (Option.Validator)newInstanceFromObject(validator);
	}


	static public OptionProvider clone(OptionProvider provider)
	{
		// Options copy themselves; other providers are rebuilt without state.
		if (provider instanceof Option)
		{
			return ((Option)provider).clone();
		}
		return (OptionProvider)newInstanceFromObject(provider);
	}


	static public EnumOptionSelectionProvider clone(
		EnumOptionSelectionProvider provider)
	{
		if (provider instanceof EnumOption.Selection)
		{
			return ((EnumOption.Selection)provider).clone();
		}
		return (EnumOptionSelectionProvider)newInstanceFromObject(provider);
	}


	// Helpers
	//-------------------------------------------------------------------------
	private static Object newInstanceFromObject(Object object)
	{
		// Stays null whenever construction fails, so callers receive null.
		Object newObject = null;

		try
		{
			// getConstructor finds only a public no-argument constructor; exceptions thrown inside
			// that constructor arrive wrapped as InvocationTargetException.
			newObject = object.getClass().getConstructor().newInstance();
		}
		catch (NoSuchMethodException x)
		{
			// Each failure kind logs the same two severe entries: the exception text, then its
			// stack trace.
			logger.severe(String.format(
				"Failed to instantiate object: '%s'.", x));
			logger.severe(PackageLogging.getStackTraceAsString(x));
		}
		catch (InstantiationException x)
		{
			logger.severe(String.format(
				"Failed to instantiate object: '%s'.", x));
			logger.severe(PackageLogging.getStackTraceAsString(x));
		}
		catch (IllegalAccessException x)
		{
			logger.severe(String.format(
				"Failed to instantiate object: '%s'.", x));
			logger.severe(PackageLogging.getStackTraceAsString(x));
		}
		catch (InvocationTargetException x)
		{
			logger.severe(String.format(
				"Failed to instantiate object: '%s'.", x));
			logger.severe(PackageLogging.getStackTraceAsString(x));
		}

		return newObject;
	}
}
