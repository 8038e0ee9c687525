/*
 * Produces copies of option-framework objects from prototypes. Each clone overload either uses the
 * prototype's own clone() when it is a known cloneable type, or builds a new object of the
 * prototype's runtime class through newInstanceFromObject. Modifiers then get their target, and
 * for three known kinds their state or value, copied across. Reflection failures print a message
 * and stack trace and yield null.
 */
package com.microchip.crownking.opt.util;

import com.microchip.crownking.opt.BooleanOption;
import com.microchip.crownking.opt.EnumOption;
import com.microchip.crownking.opt.EnumOptionSelectionProvider;
import com.microchip.crownking.opt.ExprOptionValidator;
import com.microchip.crownking.opt.Option;
import com.microchip.crownking.opt.OptionProvider;
import com.microchip.crownking.opt.Version;

import java.lang.reflect.InvocationTargetException;

public class ServiceProviderCloner {
	
	public static Version.Factory clone(Version.Factory prototype) {
		return (Version.Factory)newInstanceFromObject(prototype);
	}

	public static Option.Modifier clone(Option.Modifier prototype) {
		Option.Modifier modifier = (Option.Modifier)newInstanceFromObject(prototype);
		// A freshly constructed modifier holds only its no-argument constructor defaults, so the
		// target must be copied explicitly.
		modifier.setTarget(prototype.getTarget());
		// Casting the prototype is sound here because the clone was built from the prototype's own
		// runtime class, so both share the same type.
		if (modifier instanceof Option.Grayer) {
			Option.Grayer pMod = (Option.Grayer)prototype;
			Option.Grayer cMod = (Option.Grayer)modifier;
			cMod.setState(pMod.getState());
		} else if (modifier instanceof Option.Suppressor) {
			Option.Suppressor pMod = (Option.Suppressor)prototype;
			Option.Suppressor cMod = (Option.Suppressor)modifier;
			cMod.setState(pMod.getState());
		} else if (modifier instanceof BooleanOption.Assigner) {
			BooleanOption.Assigner pMod = (BooleanOption.Assigner)prototype;
			BooleanOption.Assigner cMod = (BooleanOption.Assigner)modifier;
			cMod.setValue(pMod.getValue());
		}
		return modifier;
	}

	public static Option.Validator clone(Option.Validator prototype) {
		// Expression validators copy themselves; any other validator becomes a default-constructed
		// instance of its class.
		if (prototype instanceof ExprOptionValidator) return ((ExprOptionValidator)prototype).clone();
		return (Option.Validator)newInstanceFromObject(prototype);
	}

	public static OptionProvider clone(OptionProvider prototype) {
		if (prototype instanceof Option) return ((Option)prototype).clone();
		return (OptionProvider)newInstanceFromObject(prototype);
	}

	public static EnumOptionSelectionProvider clone(EnumOptionSelectionProvider prototype) {
		if (prototype instanceof EnumOption.Selection) return ((EnumOption.Selection)prototype).clone();
		return (EnumOptionSelectionProvider)newInstanceFromObject(prototype);
	}

	private static Object newInstanceFromObject(Object prototype) {
		Object clone = null;
		try {
			// getConstructor finds only a public no-argument constructor; a class without one ends
			// in the NoSuchMethodException branch and null.
			clone = prototype.getClass().getConstructor().newInstance();
		} catch (NoSuchMethodException x)     { System.err.format("Failed to instantiate object: '%s'.\n", x); Thread.dumpStack(); return null;
		} catch (InstantiationException x)    { System.err.format("Failed to instantiate object: '%s'.\n", x); Thread.dumpStack(); return null;
		} catch (IllegalAccessException x)    { System.err.format("Failed to instantiate object: '%s'.\n", x); Thread.dumpStack(); return null;
		} catch (InvocationTargetException x) { System.err.format("Failed to instantiate object: '%s'.\n", x); Thread.dumpStack(); return null;
		}
		return clone;			
	}
}
