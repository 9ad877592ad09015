// Stand-in for the platform's data set engine: parses a DataSet.filter expression into a row test.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Grammar: or-expr = and-expr {"or" and-expr}; and-expr = condition {"and" condition};
 * condition = "(" or-expr ")" | operand [operator operand]; operand = field | 'text' | "text" | number
 * | true | false | null. Operators: = == != <> > >= < <=. A lone operand holds when it is true.
 */
final class FilterExpression {

    private static final Set<String> OPERATORS = Set.of("=", "==", "!=", "<>", ">", ">=", "<", "<=");

    private final String text;
    private final RowMeta meta;
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    FilterExpression(String text, RowMeta meta) {
        this.text = text;
        this.meta = meta;
        tokenize();
    }

    Predicate<Object[]> parse() {
        Predicate<Object[]> predicate = or();
        if (pos < tokens.size()) {
            throw error("unexpected '" + tokens.get(pos)[1] + "'");
        }
        return predicate;
    }

    private void tokenize() {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw error("unclosed text");
                }
                tokens.add(new String[]{"text", text.substring(i + 1, end)});
                i = end + 1;
            } else if (Character.isDigit(c) || c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                i++;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new String[]{"number", text.substring(start, i)});
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new String[]{"word", text.substring(start, i)});
            } else if (c == '(' || c == ')') {
                tokens.add(new String[]{"paren", String.valueOf(c)});
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                i++;
                if (i < text.length() && (text.charAt(i) == '=' || c == '<' && text.charAt(i) == '>')) {
                    i++;
                }
                String op = text.substring(start, i);
                if (!OPERATORS.contains(op)) {
                    throw error("unknown operator " + op);
                }
                tokens.add(new String[]{"operator", op});
            } else {
                throw error("unexpected '" + c + "'");
            }
        }
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> predicate = and();
        while (keyword("or")) {
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> predicate = condition();
        while (keyword("and")) {
            predicate = predicate.and(condition());
        }
        return predicate;
    }

    private Predicate<Object[]> condition() {
        if (pos < tokens.size() && "(".equals(tokens.get(pos)[1]) && "paren".equals(tokens.get(pos)[0])) {
            pos++;
            Predicate<Object[]> predicate = or();
            if (pos >= tokens.size() || !")".equals(tokens.get(pos)[1])) {
                throw error("missing )");
            }
            pos++;
            return predicate;
        }
        Function<Object[], Object> left = operand();
        if (pos < tokens.size() && "operator".equals(tokens.get(pos)[0])) {
            String op = tokens.get(pos++)[1];
            Function<Object[], Object> right = operand();
            return row -> test(op, left.apply(row), right.apply(row));
        }
        return row -> Boolean.TRUE.equals(DataType.BooleanType.convert(left.apply(row)));
    }

    private Function<Object[], Object> operand() {
        if (pos >= tokens.size()) {
            throw error("missing operand");
        }
        String[] token = tokens.get(pos++);
        switch (token[0]) {
            case "text":
                return row -> token[1];
            case "number":
                BigDecimal number = new BigDecimal(token[1]);
                return row -> number;
            case "word":
                String word = token[1].toLowerCase();
                if (word.equals("true") || word.equals("false")) {
                    Boolean value = Boolean.valueOf(word);
                    return row -> value;
                }
                if (word.equals("null")) {
                    return row -> null;
                }
                int index = meta.getFieldIndex(token[1]);
                return row -> row[index];
            default:
                throw error("unexpected '" + token[1] + "'");
        }
    }

    private boolean keyword(String word) {
        if (pos < tokens.size() && "word".equals(tokens.get(pos)[0]) && word.equalsIgnoreCase(tokens.get(pos)[1])) {
            pos++;
            return true;
        }
        return false;
    }

    /** A comparison with null holds only for = / == when both are null and for != / <> when one is. */
    private static boolean test(String op, Object a, Object b) {
        if (a == null || b == null) {
            boolean same = a == b;
            return op.startsWith("=") ? same : (op.equals("!=") || op.equals("<>")) && !same;
        }
        int c = ListDataSet.compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Bad filter expression (" + message + "): " + text);
    }
}
