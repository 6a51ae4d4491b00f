package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

/**
 * This enum replicates the basic C/C++ operators for boolean operations, for use in an
 * {@link Expression}.
 * The enum does the actual processing for these operators and handles conversions so that the
 * subclass of {@link Expression} doesn't have to.
 */
public enum Operator {
    /** Boolean unary operator: !. */
    NOT("!", true) {
        // Unary operators use only the right operand; left is ignored.
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            boolean value = right.booleanValue(obj);
            return !value;
        }
    },

    /**
     * Special pseudo-unary operator that determine if the current expression evaluates to any
     * non-null value.
     */
    EXISTS("exists", true) {
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            // Only null counts as absent, so false or 0 still exist.
            Object value = right.evaluate(obj, false);
            return value != null;
        }
    },

    /**
     * Special pseudo-unary operator that determine if the current expression evaluates to an existent
     * node.
     */
    NODE_EXISTS("nodeExists", true) {
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            // True when the right expression resolves to a node, whatever that node's value.
            Object value = right.findNode(obj);
            return value != null;
        }
    },

    /** Boolean comparison operator (applicable on any object type): == */
    EQUALS("==", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            // Either side null gives false, so null == null is false.
            if (compatibles[0] == null || compatibles[1] == null) {
                return false;
            }
            return compatibles[0].equals(compatibles[1])
                ? Boolean.TRUE : Boolean.FALSE;
        }
    },

    /**
     * Boolean comparison operator (applicable on any object type): !=
     */
    NOT_EQUALS("!=", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            // Uses the same conversion as EQUALS: Integer 3 and Long 3 are equal, so != gives
            // false.
            if (compatibles[0] == null || compatibles[1] == null) {
                return true;
            }
            return compatibles[0].equals(compatibles[1])
                ? Boolean.FALSE : Boolean.TRUE;
        }
    },

    /** Boolean comparison operator (applicable on any object type): > */
    GT(">", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            // compareTo needs both operands to be of the same comparable type after
            // makeCompatible. Two Longs or two Strings work; a Long against a String does not.
            return compatibles[0].compareTo(compatibles[1]) > 0
                ? Boolean.TRUE : Boolean.FALSE;
        }
    },

    /**
     * Boolean comparison operator (applicable on any object type): >=
     */
    GTE(">=", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            return compatibles[0].compareTo(compatibles[1]) >= 0
                ? Boolean.TRUE : Boolean.FALSE;
        }
    },

    /** Boolean comparison operator (applicable on any object type): < */
    LT("<", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            // a < b is computed as not (a >= b).
            return compatibles[0].compareTo(compatibles[1]) >= 0
                ? Boolean.FALSE : Boolean.TRUE;
        }
    },

    /**
     * Boolean comparison operator (applicable on any object type): <=
     */
    LTE("<=", false) {
        @SuppressWarnings("unchecked")
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            Comparable<Object>[] compatibles =
                makeCompatible(left.evaluate(obj), right.evaluate(obj));
            // a <= b is computed as not (a > b).
            return compatibles[0].compareTo(compatibles[1]) > 0
                ? Boolean.FALSE : Boolean.TRUE;
        }
    },

    /** Boolean OR operator: ||. */
    OR("||", false) {
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            // Both sides are always evaluated, with no short-circuit, so the right side runs even
            // when the left side already decides the result.
            boolean leftRes = left.booleanValue(obj);
            boolean rightRes = right.booleanValue(obj);
            return leftRes || rightRes;
        }
    },

    /** Boolean AND operator: &amp;&amp;. */
    AND("&&", false) {
        public Boolean evaluate(Expression left, Expression right, IObject obj) {
            // As with OR, both sides are evaluated before they are combined.
            boolean leftRes = left.booleanValue(obj);
            boolean rightRes = right.booleanValue(obj);
            return leftRes && rightRes;
        }
    },

    /** Bitwise OR operator: | */
    BIT_OR("|", false) {
        public Integer evaluate(Expression left, Expression right, IObject obj) {
            // Works on int values; for example, 6 | 3 gives 7.
            int leftRes = left.integerValue(obj);
            int rightRes = right.integerValue(obj);
            return leftRes | rightRes;
        }
    },

    /** Bitwise AND operator: &amp; */
    BIT_AND("&", false) {
        public Integer evaluate(Expression left, Expression right, IObject obj) {
            // Works on int values; for example, 6 & 3 gives 2.
            int leftRes = left.integerValue(obj);
            int rightRes = right.integerValue(obj);
            return leftRes & rightRes;
        }
    };

    private static final int LEFT_EXP = 0;
    private static final int RIGHT_EXP = 1;

    private String op;
    private boolean unary;

    /**
     * Hidden constructor.
     * @param op The operator
     * @param unary Whether this is a unary operator.
     */
    private Operator(String op, boolean unary) {
        this.op = op;
        this.unary = unary;
    }

    /**
     * Gets the string value of this operator.
     * @return The string value of this operator.
     */
    public String stringValue() {
        return op;
    }

    /**
     * Is this operator a unary operator, for example "!" and "exists" or a binary operator like "=="
     *
     * @return True if it's a unary operator, false otherwise.
     */
    public boolean isUnary() {
        return unary;
    }

    /**
     * Gets the operator that matches the given string operation.
     * @param operation The string operation we're looking for.
     * @return The enum that matches the string operation. Null if it was not found.
     */
    public static Operator valueOfStringOp(String operation) {
        // A linear search for an exact, case-sensitive match on the symbol, such as "==" or
        // "nodeExists". An unknown or null string gives null.
        Operator[] ops = values();
        Operator res = null;
        for (Operator o : ops) {
            if (o.stringValue().equals(operation)) {
                res = o;
                break;
            }
        }
        return res;
    }

    /**
     * Evaluates the expression given the object provided.
     *
     * @param left The LHS of the operator expression.
     * @param right The RHS of the operator expression.
     * @param obj The {@link IObject} to use to resolve properties and such.
     * @return The result of the operation.
     */
    public abstract Object evaluate(Expression left, Expression right, IObject obj);

    /**
     * Is the given object is an integer type (a non-decimal Java primitive type).
     *
     * @param o The object to test.
     * @return Whether the object is an integer type.
     */
    private static boolean isInteger(Object o) {
        // Character and BigInteger are not counted here, so a BigInteger goes through the Double
        // path.
        return o instanceof Byte || o instanceof Short || o instanceof Integer
            || o instanceof Long;
    }

    /**
     * Tries to ensure that an LHS and RHS object types are compatible for java operations like
     * &lt;,&gt;, !=, ==, etc.
     *
     * @param leftRes The LHS Object.
     * @param rightRes The RHS Object.
     * @return The objects neatly packaged in a 2-array, made compatible as much as possible.
     */
    @SuppressWarnings("unchecked")
    private static Comparable<Object>[] makeCompatible(Object leftRes, Object rightRes) {
        Comparable<Object>[] res = new Comparable[2];

        // Mixed numbers are widened to one type: Integer 3 and Long 3 both become Long 3, while
        // Integer 3 and Double 3.5 both become Double. Without this, Integer.equals(Long) is false
        // and compareTo throws.
        if (leftRes instanceof Number && rightRes instanceof Number) {
            //one is some subtype of Numberness, but they might not be
            //same type... (eg integer & double), so we force them
            //both to be the same... either Long (integer types) or Double (non-ints)
            if (isInteger(leftRes) && isInteger(rightRes)) {
                //use Long to compare if they're all integerish
                leftRes = ((Number) leftRes).longValue();
                rightRes = ((Number) rightRes).longValue();
            } else {
                //else just use Double
                leftRes = ((Number) leftRes).doubleValue();
                rightRes = ((Number) rightRes).doubleValue();
            }
        } else if (leftRes instanceof Boolean || rightRes instanceof Boolean) {
            // A Boolean against another type is compared as text, so Boolean true equals the
            // string "true". Two Booleans are left as they are.
            if (leftRes != null && rightRes != null && leftRes.getClass() != rightRes.getClass()) {
                leftRes = leftRes.toString();
                rightRes = rightRes.toString();
            }
        }

        // Any other pair is returned unchanged.
        res[0] = (Comparable<Object>) leftRes;
        res[1] = (Comparable<Object>) rightRes;
        return res;
    }
}
