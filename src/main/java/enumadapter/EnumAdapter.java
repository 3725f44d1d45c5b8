package enumadapter;

import sheet.core.WrappedInternalError;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** Objects of this class give access to the published (exportable) names and
    ordinals of the constants of a public enum class `clazz'.

    By default an enum constant is published under its own name and without
    an ordinal.

    The @PublishOrdinalBase annotation on `clazz' gives its constants the
    published ordinals base, base + 1, ... in ordinal order.

    A @PublishOrdinal(number) annotation on an enum constant sets its
    published ordinal to number.

    A @PublishName("foo") annotation on an enum constant sets its published
    name to "foo".

    A @UnpublishName annotation on an enum constant removes its published
    name.

    Duplicate published names or ordinals are errors.
**/
public final class EnumAdapter {

    private final Class enumClass;
    private final EnumConstantAdapter[] constants;
    private final Map nameMap = new HashMap();
    private final EnumConstantAdapter[] ordinalArray;
    private final Map ordinalMap;

    // Creation

    private EnumConstantAdapter[] newConstantArray(int size) {
	return (EnumConstantAdapter[]) Array.newInstance(EnumConstantAdapter.class, size);
    }

    private Enum readConstant(Field field) {
	try {
	    return (Enum) field.get(null);
	} catch (IllegalAccessException exception) {
	    throw new WrappedInternalError(exception);
	}
    }

    /** Construct an adapter for the enum class `clazz', which must be
        public. The annotations on `clazz' and its enum constants decide the
        published names and ordinals.
    **/
    public EnumAdapter(Class clazz) {
	// The order of this array is the ordinal order, so constants[e.ordinal()] is the adapter for
	// e.
	Enum[] enums = (Enum[]) clazz.getEnumConstants();
	int ii;
	this.enumClass = clazz;
	constants = newConstantArray(enums.length);
	for (ii = 0; ii < enums.length; ++ii) {
	    Enum enumConstant = enums[ii];
	    constants[ii] = new EnumConstantAdapter(enumConstant);
	}

	// An empty range (max below min) means no constant has a published ordinal.
	int minOrdinal = 0, maxOrdinal = -1;
	if ((clazz.getModifiers() & Modifier.PUBLIC) == 0) {
	    throw new Error("enums used with the EnumAdapter framework must be public");
	}
	PublishOrdinalBase lowAnnotation =
	    (PublishOrdinalBase) clazz.getAnnotation(PublishOrdinalBase.class);
	if (lowAnnotation != null) {
	    int ordinalBase = lowAnnotation.ordinalBase();
	    for (ii = 0; ii < constants.length; ++ii) {
		// With base 10 and three constants, the published ordinals are 10, 11 and 12.
		constants[ii].setPublishedOrdinal(ordinalBase + ii);
	    }
	    // The range bounds start from the base, and explicit @PublishOrdinal values then widen
	    // them.
	    minOrdinal = ordinalBase;
	    maxOrdinal = ordinalBase + constants.length - 1;
	}
	// Runs after the base pass, so an explicit @PublishOrdinal replaces the base value of that
	// constant.
	Field fields[] = clazz.getDeclaredFields();
	for (Field field: fields) {
	    if (!field.isEnumConstant()) {
		continue;
	    }
	    Enum enumConstant = readConstant(field);
	    PublishOrdinal ordinalAnnotation =
		field.getAnnotation(PublishOrdinal.class);
	    PublishName nameAnnotation =
		field.getAnnotation(PublishName.class);
	    UnpublishName unnameAnnotation =
		field.getAnnotation(UnpublishName.class);
	    if (nameAnnotation != null && unnameAnnotation != null) {
		throw new Error("@PublishName and @UnpublishName conflict" +
				" for " + clazz.getName() +
				"." + field.getName());
	    }
	    if (ordinalAnnotation != null) {
		int ordinal = ordinalAnnotation.value();
		minOrdinal = Math.min(minOrdinal, ordinal);
		maxOrdinal = Math.max(maxOrdinal, ordinal);
		constants[enumConstant.ordinal()].setPublishedOrdinal(ordinal);
	    }
	    if (nameAnnotation != null) {
		constants[enumConstant.ordinal()].setPublishedName(
		    nameAnnotation.value());
	    } else if (unnameAnnotation != null) {
		constants[enumConstant.ordinal()].clearPublishedName();
	    }
	}

	// The range holds every published ordinal, so indexing the array below stays in bounds.
	if (maxOrdinal < minOrdinal) {
	    ordinalArray = newConstantArray(0);
	    ordinalMap = null;
	} else if (minOrdinal >= 0 && maxOrdinal < constants.length * 3) {
	    // Keep ordinals expanded for fast access
	    ordinalArray = newConstantArray(maxOrdinal + 1);
	    ordinalMap = null;
	    for (EnumConstantAdapter constant: constants) {
		if (constant.hasPublishedOrdinal()) {
		    int ordinal = constant.getPublishedOrdinal();
		    // Two constants with one ordinal, e.g. a base value clashing with an explicit one, are
		    // rejected here.
		    if (ordinalArray[ordinal] != null) {
			throw new Error("Duplicate @PublishOrdinal annotations" +
					" in " + clazz.getName() + ": " + ordinal);
		    }
		    ordinalArray[ordinal] = constant;
		}
	    }
	} else {
	    ordinalArray = null;
	    ordinalMap = new HashMap();
	    for (EnumConstantAdapter constant: constants) {
		if (constant.hasPublishedOrdinal()) {
		    Object old = ordinalMap.put(constant.getPublishedOrdinal(),
						constant);
		    if (old != null) {
			throw new Error("Duplicate @PublishOrdinal annotations" +
					" in " + clazz.getName() + ": " +
					constant.getPublishedOrdinal());
		    }
		}
	    }
	}

	// Names are checked after ordinals, so an unpublished constant never enters nameMap and cannot
	// clash.
	for (EnumConstantAdapter constant: constants) {
	    if (constant.hasPublishedName()) {
		Object old = nameMap.put(constant.getPublishedName(), constant);
		if (old != null) {
		    throw new Error("Duplicate @PublishName annotations in " +
				    clazz.getName() + ": " +
				    constant.getPublishedName());
		}
	    }
	}
    }

    /** Return an array of adapted enum constants. **/
    public EnumConstantAdapter[] getEnumAdapterConstants() {
	// A clone, so callers can't reorder or replace the adapters held here.
	return constants.clone();
    }
}
