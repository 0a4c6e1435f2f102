// Stand-in of the hosting platform: value conversions shared by records, query rows and filters;
// values compare loosely (numbers by value, a number equals a string of its digits, a record by its id).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Values {
    /** A value as the field's kind holds it; a ref holds an object, or an id (null when empty). */
    public static Object convert(Property p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.kind) {
            case "text": return v.toString();
            case "decimal": return toDecimal(v);
            case "integer": return (int) toLong(v);
            case "long": return toLong(v);
            case "boolean": return toBoolean(v);
            case "date": return toDate(v);
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
                return id == 0 ? null : (Object) id;
            default: throw new IllegalArgumentException("cannot set entry " + p.name + " to " + v);
        }
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        BigDecimal d = toDecimal(v);
        return d == null ? 0 : d.longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || (isNumber(v) && toDecimal(v).signum() != 0));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    /** Loose equality: numbers by value (also against digit strings), booleans against "1"/"true", records by id. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).equals(toDate(b));
        }
        return a.toString().equals(b.toString());
    }

    /** Order for "order by": nulls first, numbers by value, dates by time, otherwise as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
