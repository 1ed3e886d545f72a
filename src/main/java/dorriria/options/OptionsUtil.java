/*
 * Maps command-line arguments onto the public fields of an options object by reflection, and
 * renders those fields as help text or as their current values. interpret splits each key=value
 * argument and converts the dashed key with StringUtil.camelCaseFromDashed. It then looks up the
 * public field, converts the text to the field's type, and finally reports @Required fields that
 * got no value. formatOptions and formatOptionValues both walk the list built by displayOrder,
 * where a null entry stands for a group break. Mistakes in the arguments come back as messages,
 * while reflection failures and unsupported field types are thrown as Error.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.SafeCallable;
import dorriria.util.StringUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OptionsUtil {

   /**
    * A first argument of exactly "?" asks for the options listing; an empty array gives false
    * because of the length check.
    */
   public static boolean isPrintOptions(String[] args) {
      return args.length >= 1 && "?".equals(args[0]);
   }

   /**
    * getField sees only public fields, inherited ones included; a missing field becomes an Error
    * naming it, and any other reflection failure is wrapped in an Error.
    */
   public static Object getValue(final Object optionsObj, String fieldName) {
      final Class optionsClass = optionsObj.getClass();
      try {
         Field field = optionsClass.getField(fieldName);
         return field.get(optionsObj);
      } catch (NoSuchFieldException e) {
         throw new Error("No such field: " + fieldName);
      } catch (Exception e) {
         throw new Error(e);
      }
   }

   /**
    * Uses the class's no-argument constructor, so the field initialisers supply the defaults that
    * formatOptions prints.
    */
   private static Object newDefault(Class optionsClass) {
      try {
         return optionsClass.newInstance();
      } catch (Exception e) {
         throw new Error("Could not instantiate options object", e);
      }
   }

   private static Collection<String> required(final Class optionsClass) {
      Collection<String> r = new HashSet();
      Field[] fields = optionsClass.getFields();
      for (Field f : fields) {
         if (f.getAnnotation(Required.class) != null)
            r.add(f.getName());
      }
      return r;
   }

   // Fields named in an @DisplayOrder annotation come first, in that order;
   // the remaining public fields follow, sorted by name.
   private static List<Field> displayOrder(final Class optionsClass,
         CollectionUtil.Filter<String> filter) {
      DisplayOrder displayOrderAnnotation = (DisplayOrder) optionsClass
            .getAnnotation(DisplayOrder.class);
      String[] displayOrder = {};
      if (displayOrderAnnotation != null)
         displayOrder = displayOrderAnnotation.value();
      Field[] fields = optionsClass.getFields();
      Arrays.sort(fields, new Comparator<Field>() {
         @Override
         public int compare(Field o1, Field o2) {
            return o1.getName().compareTo(o2.getName());
         }
      });

      // Null entries mark group breaks: one for each empty string in the annotation and one
      // between the annotated block and the remaining fields.
      List<Field> r = new ArrayList(displayOrder.length + fields.length);
      Set<Field> done = new HashSet(displayOrder.length);
      // Names the filter rejects are skipped before lookup, so only accepted names must exist as
      // public fields; an accepted unknown name becomes an Error.
      for (String fieldName : displayOrder) {
         if ("".equals(fieldName)) {
            r.add(null); // null adds a '\n' to groups.
            continue;
         }
         boolean accept = filter.accept(fieldName);
         if (!accept)
            continue;
         try {
            Field f = optionsClass.getField(fieldName);
            r.add(f);
            done.add(f);
         } catch (Exception e) {
            throw new Error("No such field '" + fieldName + "'", e);
         }
      }

      // This break is added whenever the annotation is non-empty and the class has public fields,
      // even if every remaining field is already listed or filtered out; the renderers print a
      // break only before a later field, so a trailing null prints nothing.
      if (displayOrder.length > 0 && fields.length > 0)
         r.add(null);

      for (Field f : fields) {
         boolean accept = filter.accept(f.getName());
         if (!accept)
            continue;
         // Skips fields already placed by the annotation, so none is listed twice.
         if (done.contains(f))
            continue;
         r.add(f);
      }
      return r;
   }

   public static String formatOptions(Class optionsClass) {
      return formatOptions(optionsClass, CollectionUtil.ACCEPT_ALL);
   }

   public static String formatOptions(Class optionsClass,
         CollectionUtil.Filter<String> filter) {
      // A class without an accessible no-argument constructor fails here with an Error before any
      // output is built.
      final Object optionsDefault = newDefault(optionsClass);
      final StringBuilder sb = new StringBuilder();
      sb.append("Available Options:-\n");
      return new SafeCallable<String>() {
         public String run() {
            List<Field> displayOrder = displayOrder(optionsClass, filter);
            // Consecutive nulls collapse into one blank line, because the flag is consumed only
            // when the next field is printed.
            boolean seperate = false;
            for (Field f : displayOrder) {
               if (f == null) {
                  seperate = true;
                  continue;
               }
               if (seperate) {
                  sb.append("\n");
                  seperate = false;
               }
               format(f);
            }
            return sb.toString();
         }

         public boolean format(Field f) {
            try {
               Object default_ = f.get(optionsDefault);
               // The default is read before the filter check, so a reflection failure surfaces
               // even for a field the filter rejects.
               boolean accepted = filter.accept(f.getName());
               if (!accepted)
                  return false;

               // Each line is the dashed name padded by StringUtil.lpad to 20, then "=<" plus the
               // type's simple name plus ">", then "*" for required fields or "/" plus the default
               // when it is not empty; an int field defaulting to 4 ends in "=<int>/4".
               sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f
                     .getName())));
               sb.append("=<" + f.getType().getSimpleName() + ">");
               if (f.getAnnotation(Required.class) != null)
                  sb.append("*");
               else if (!StringUtil.isEmptyString(default_))
                  sb.append("/" + default_);
               sb.append("\n");
               return true;
            } catch (Exception e) {
               throw new Error("Unable to format option field '" + f.getName()
                     + "'", e);
            }
         }
      }.run();
   }

   public static String formatOptionValues(Object optionsObj) {
      return formatOptionValues(optionsObj, CollectionUtil.ACCEPT_ALL);
   }

   /**
    * Only fields whose Java names are in the set are printed.
    */
   public static String formatOptionValues(Object optionsObj,
         final Set<String> set) {
      return formatOptionValues(optionsObj, newFilter(set));
   }

   public static String formatOptionValues(final Object optionsObj,
         CollectionUtil.Filter<String> filter) {
      final Class optionsClass = optionsObj.getClass();

      return new SafeCallable<String>() {
         StringBuilder sb = new StringBuilder();

         public String run() {
            List<Field> displayOrder = displayOrder(optionsClass, filter);
            boolean seperate = false;
            for (Field f : displayOrder) {
               if (f == null) {
                  seperate = true;
                  continue;
               }
               if (seperate) {
                  // Group breaks print as a bare "////" line, matching the "//// " prefix of each
                  // value line.
                  sb.append("////\n");
                  seperate = false;
               }
               format(f);
            }
            return sb.toString();
         }

         public void format(Field f) {
            try {
               Object v = f.get(optionsObj);
               sb.append("//// ");
               sb.append(StringUtil.lpad(20,
                     StringUtil.camelCaseToDashed(f.getName())));
               sb.append(": ");
               // Concatenation prints a null field value as "null".
               sb.append("" + v);
               sb.append("\n");
            } catch (Exception e) {
               throw new Error("Unable to format option field '" + f.getName()
                     + "'", e);
            }
         }
      }.run();
   }

   /**
    * Same as the three-argument form, with a throwaway set for the seen keys.
    */
   public static List<String> interpret(Object optionsObj, String[] args) {
      return interpret(optionsObj, args, new HashSet<String>());
   }

   public static List<String> interpret(final Object optionsObj,
         final String[] args, final Set<String> optionsSet) {
      final Class optionsClass = optionsObj.getClass();
      return new SafeCallable<List<String>>() {
         // errors collects messages about the arguments; keys holds the camel-case names that
         // received a non-empty value and feeds the required-field check.
         List<String> errors = new LinkedList();
         Set<String> keys = new HashSet(args.length);

         public List<String> run() {
            for (String s : args) {
               // Splitting with limit 2 keeps any later '=' in the value: "a=b=c" gives key "a"
               // and value "b=c", while a bare "verbose" has no value and is set as "true".
               String [] ss = s.split("=",2);
               String key = ss[0];
               // The caller's set receives the key as typed, in dashed form and before validation,
               // so unknown keys are recorded too.
               optionsSet.add(key);
               if (ss.length == 1) {
                  translate(StringUtil.camelCaseFromDashed(key),"true");
               } else {
                  String value = ss[1];
                  translate(StringUtil.camelCaseFromDashed(key),value);
               }
            }

            // Runs only after every argument is handled, so a required field set by any argument
            // counts; a required field given an empty value stays missing.
            Collection<String> missing = required(optionsClass);
            missing.removeAll(keys);
            for (String key : missing)
               errors.add("Required field '" + key + "' not set");

            return errors;
         }

         private void translate(String key, String value) {
            Field f;
            try {
               // An unknown name becomes an error message, and processing continues with the next
               // argument.
               f = optionsClass.getField(key);
            } catch (NoSuchFieldException e) {
               errors.add("Invalid configuration property: " + key);
               return;
            }
            boolean hasValue = !StringUtil.isEmptyString(value);
            if (!hasValue)
               return; // null values, same as not being set.

            // The key is marked as set before conversion, so a value that fails to convert still
            // counts as provided for the required check, while its error is reported.
            keys.add(key);
            try {
               Object v = getValue(f, value);
               f.set(optionsObj, v);
            } catch (Exception e) {
               // Catches conversion failures such as NumberFormatException from Integer.parseInt;
               // an Error from an unsupported type is not an Exception and propagates out of
               // interpret.
               errors.add(e.getMessage());
            }
         }

         // Converts one text value for boolean, int, enum, File and String fields; any other type
         // throws an Error.
         private Object getValue(String fname, Class type, String value) {
            if (Boolean.TYPE == type) {
               // Boolean.parseBoolean gives false for any text other than "true" in any case, so a
               // bad boolean produces no error.
               return Boolean.parseBoolean(value);
            } else if (Integer.TYPE == type) {
               return Integer.parseInt(value);
            } else if (type.isEnum()) {
               Class<Enum> enumClass = (Class<Enum>) type;
               // Enum names must match exactly, case included; otherwise an error listing the
               // constants is recorded and null is returned, and that null is then stored in the
               // field.
               for (Enum e : enumClass.getEnumConstants()) {
                  if (e.name().equals(value))
                     return e;
               }
               String list = StringUtil.join(",", enumClass
                     .getEnumConstants());
               errors.add("Expected one of '" + list + "' property '" + fname
                     + "'");
               return null;
            } else if (File.class == type) {
               return new File(value);
            } else if (String.class == type) {
               return value;
            } else {
               throw new Error("Unsupported type: " + type.getName());
            }
         }

         private Object getValue(Field field, String value) {
            Type gtype = field.getGenericType();
            if (gtype instanceof ParameterizedType) {
               ParameterizedType ptype = (ParameterizedType) gtype;
               // Assume field is List<T>
               if (ptype.getRawType() != List.class)
                  throw new Error("Unsupported type: " + ptype);
               // List values are comma separated and each element is converted with the list's
               // type argument, so "a,b" for a List<File> yields two File objects.
               List<String> vals = CollectionUtil.newList(value.split(","));
               if (ptype == null) {
                  return vals;
               } else {
                  List r = new ArrayList(vals.size());
                  Type p = ptype.getActualTypeArguments()[0];
                  for (String s : vals) {
                     Object v = getValue(field.getName(), (Class) p, s);
                     r.add(v);
                  }
                  return r;
               }
            } else {
               return getValue(field.getName(), (Class) field.getType(), value);
            }
         }
      }.run();
   }

   /**
    * The set is captured by reference and read on each call.
    */
   private static CollectionUtil.Filter<String> newFilter(final Set<String> set) {
      return new CollectionUtil.Filter<String>() {
         @Override
         public boolean accept(String f) {
            return set.contains(f);
         }
      };
   }

}
