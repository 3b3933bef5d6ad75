// Part of the stand-in for the KrApi server (see KrApiServer).
package self.milara.krapiserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.matheclipse.core.eval.ExprEvaluator;
import org.matheclipse.core.form.output.OutputFormFactory;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.parser.client.SyntaxError;

/**
 * The math of the KrApi server stand-in: reads the screens' plain input, computes each pod with
 * Symja and draws the plots.
 */
class KrApiMath {

    /** The drawn plots by image name. */
    static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    private static final ExprEvaluator PARSER = new ExprEvaluator(false, (short) 100);
    private static final Pattern INPUT_WORDS = Pattern.compile("(?<![a-z_])(oo|e|i|ln|lg|tg|ctg|arctg)(?![a-z_0-9])");
    private static final Map<String, String> SYMJA = Map.of("oo", "Infinity", "e", "E", "i", "I", "ln", "Log",
            "lg", "Log10", "tg", "Tan", "ctg", "Cot", "arctg", "ArcTan");
    private static final Pattern OUTPUT_WORDS = Pattern.compile("\\b(ComplexInfinity|Infinity|Pi|E|I|Log|ArcTan|Sqrt)\\b");
    private static final Map<String, String> TYPED = Map.of("ComplexInfinity", "oo", "Infinity", "oo", "Pi", "pi",
            "E", "e", "I", "i", "Log", "ln", "ArcTan", "atan", "Sqrt", "sqrt");
    private static final Map<String, String> PRETTY = Map.of("ComplexInfinity", "∞", "Infinity", "∞", "Pi", "π",
            "E", "e", "I", "i", "Log", "ln", "ArcTan", "arctan", "Sqrt", "√");
    private static final String[] LOGIC_WORDS = {"implies", "or", "xor", "and"};
    private static final String[] LOGIC_HEADS = {"Implies", "Or", "Xor", "And"};

    private final ExprEvaluator ev = new ExprEvaluator(false, (short) 100);
    /** Whether the last computation was stopped. */
    volatile boolean stopped;
    private int imgWidth;

    /**
     * Evaluates once what the rules use, so that the first answers come fast.
     */
    void warmUp() {
        for (String s : new String[] {"Integrate(x*Sin(x),{x,0,1})", "Limit(Sin(x)/x,x->0)", "Solve(x^2==4,x)",
                "DSolve(y'(x)==y(x),y(x),x)", "Series(Sin(x),{x,0,3})", "Sum(1/n^2,{n,1,Infinity})", "BooleanMinimize(a||b)"}) {
            ev.eval(s);
        }
    }

    /**
     * Stops the running computation.
     */
    void stop() {
        stopped = true;
        ev.getEvalEngine().stopRequest();
    }

    /**
     * @param name The rule's pod.
     * @return The fields holding the main expression of the rule's input.
     */
    static String[] mainFields(String name) {
        switch (name) {
            case "diffequation.one": case "equation.one": case "equation.many": return new String[] {"solve1", "solve2"};
            case "inequation.one": return new String[] {"solve"};
            case "mathlog.logic": return new String[] {"expr"};
            case "funcgraphs.parameter": return new String[] {"x", "y"};
            default: return new String[] {"function"};
        }
    }

    /**
     * @param name The rule's pod.
     * @param text The plain input of a main field.
     * @return The parser's message, or null when the input parses.
     */
    static String parseError(String name, String text) {
        try {
            PARSER.parse(symja(name, text));
            return null;
        } catch (SyntaxError e) {
            return e.getMessage().split("\n")[0];
        }
    }

    /**
     * Closes the open brackets of an input that does not parse, at each place that makes it parse.
     * @param name The rule's pod.
     * @param text The plain input.
     * @return The repaired inputs, the one closed at the end first.
     */
    static List<String> repairs(String name, String text) {
        List<String> found = new ArrayList<>();
        int open = 0, last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                open++;
                last = i;
            } else if (c == ')') {
                open--;
            }
        }
        if (open <= 0) return found;
        String closed = text + ")".repeat(open);
        if (parseError(name, closed) == null) found.add(closed);
        for (int p = text.length() - 1; open == 1 && p > last + 1 && found.size() < 4; p--) {
            String s = text.substring(0, p) + ")" + text.substring(p);
            if (parseError(name, s) == null) found.add(s);
        }
        return found;
    }

    /**
     * @param text A plain input.
     * @return Its readable form.
     */
    static String prettyInput(String name, String text) {
        return name.equals("mathlog.logic") ? text : pretty(out(PARSER.parse(symja(name, text))));
    }

    /**
     * @return The plain input of a main field in Symja's syntax.
     */
    private static String symja(String name, String text) {
        return name.equals("mathlog.logic") ? logic(text) : sym(name.equals("diffequation.one") ? yOf(text, "y", "x") : text);
    }

    /**
     * Computes a pod.
     * @param name The pod.
     * @param input The screen's input, a JSONObject or, for a system, a JSONArray.
     * @param conf The conf the input came with.
     * @return The pod: {"title":T,"subpods":[...]}.
     */
    JSONObject compute(String name, Object input, JSONObject conf) throws IOException {
        stopped = false;
        ev.getEvalEngine().setStopRequested(false);
        imgWidth = conf.optInt("img_width", 600);
        if (input instanceof JSONArray) return system((JSONArray) input);
        JSONObject in = (JSONObject) input;
        String f = sym(get(in, "function", "0")), x = get(in, "x", "x");
        switch (name) {
            case "limit.function": {
                IExpr x0 = e(sym(get(in, "x0", "oo")));
                return pod("Limit", sub("lim(" + x + "→" + pretty(out(x0)) + ") " + p(in.optString("function")) + " = ",
                        need(e("Limit(" + f + "," + x + "->" + out(x0) + ")"), "Limit")));
            }
            case "integral.definite": case "integral.indefinite": {
                if (name.equals("integral.definite") && in.has("bottom")) {
                    String a = sym(get(in, "bottom", "0")), b = sym(get(in, "top", "1"));
                    IExpr v = need(e("Integrate(" + f + ",{" + x + "," + a + "," + b + "})"), "Integrate");
                    return pod("Definite integral", text("∫(" + p(get(in, "bottom", "0")) + ".." + p(get(in, "top", "1")) + ") "
                            + p(in.optString("function")) + " d" + x + " = " + pretty(out(v)) + approx(v), typed(out(v))));
                }
                IExpr r = need(e("Integrate(" + f + "," + x + ")"), "Integrate");
                JSONObject s = sub("∫ " + p(in.optString("function")) + " d" + x + " = ", r);
                return pod("Indefinite integral", s.put("pretty", s.getString("pretty") + " + C"));
            }
            case "derivative.one":
                return pod("Derivative", sub("d/d" + x + " (" + p(in.optString("function")) + ") = ",
                        need(e("D(" + f + "," + x + ")"), "D")));
            case "diffequation.one":
                return diffEquation(in, get(in, "y", "y"), x);
            case "equation.one": {
                IExpr r = need(e("Solve(" + sym(get(in, "solve1", "0")) + "==" + sym(get(in, "solve2", "0")) + "," + x + ")"), "Solve");
                List<JSONObject> subs = new ArrayList<>();
                for (IExpr sol : (IAST) r) {
                    IExpr v = sol.first().second();
                    boolean when = out(v).startsWith("ConditionalExpression(");
                    IExpr v1 = when ? v.first() : v;
                    subs.add(text(x + " = " + pretty(out(v1)) + (when ? ", " + pretty(out(v.second())) : approx(v1)), x + "=" + typed(out(v1))));
                }
                return pod("Roots", subs.isEmpty() ? List.of(text("no roots", "no roots")) : subs);
            }
            case "complex.function": {
                IExpr re = e("ComplexExpand(Re(" + f + "))"), im = e("ComplexExpand(Im(" + f + "))");
                IExpr abs = e("Simplify(ComplexExpand(Abs(" + f + ")))");
                String sign = e("Sign(N(" + out(im) + "))").toString().equals("-1") ? "-" : "+";
                IExpr imAbs = e("Abs(" + out(im) + ")");
                return pod("Complex number", List.of(
                        text(pretty(out(re)) + " " + sign + " " + pretty(out(imAbs)) + "·i",
                                typed(out(re)) + sign + typed(out(imAbs)) + "*i"),
                        sub("Re = ", re), sub("Im = ", im), sub("|z| = ", abs)));
            }
            case "series.taylor": {
                String x0 = sym(get(in, "x0", "0"));
                return pod("Taylor series", sub(p(in.optString("function")) + " ≈ ",
                        need(e("Normal(Series(" + f + ",{" + x + "," + x0 + "," + get(in, "n", "12") + "}))"), "Series")));
            }
            case "series.fourier":
                return fourier(p(in.optString("function")), f, x, sym(get(in, "a", "-pi")), sym(get(in, "b", "pi")));
            case "series.sumof": {
                String n = get(in, "n", "n");
                String n0 = get(in, "n0", "1"), nm = get(in, "nm", "oo");
                IExpr r = need(e("Sum(" + f + ",{" + n + "," + sym(n0) + "," + sym(nm) + "})"), "Sum");
                return pod("Sum of the series", text("Σ(" + n + "=" + p(n0) + ".." + p(nm) + ") " + p(in.optString("function"))
                        + " = " + pretty(out(r)) + approx(r), typed(out(r))));
            }
            case "inequation.one":
                return inequation(in.optString("solve"), x);
            case "mathlog.logic":
                return logicTable(logic(in.optString("expr")));
            case "funcgraphs.xy":
                return plot(new String[] {x, f}, x, in.has("bottom") ? in : new JSONObject("{bottom:-10,top:10}"), false);
            case "funcgraphs.polar": {
                String p = get(in, "p", "p");
                return plot(new String[] {"(" + f + ")*Cos(" + p + ")", "(" + f + ")*Sin(" + p + ")"}, p, in, true);
            }
            case "funcgraphs.parameter":
                return plot(new String[] {sym(get(in, "x", "0")), sym(get(in, "y", "0"))}, get(in, "t", "t"), in, true);
            default:
                throw new IllegalArgumentException("Unknown pod: " + name);
        }
    }

    /**
     * Solves a system of equations in all its variables.
     */
    private JSONObject system(JSONArray rows) {
        StringBuilder eqs = new StringBuilder(), sides = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            String l = sym(rows.getJSONObject(i).getString("solve1")), r = sym(rows.getJSONObject(i).getString("solve2"));
            eqs.append(i > 0 ? "," : "").append(l).append("==").append(r);
            sides.append(i > 0 ? "," : "").append(l).append("-(").append(r).append(")");
        }
        IExpr r = need(e("Solve({" + eqs + "}," + out(e("Variables({" + sides + "})")) + ")"), "Solve");
        List<JSONObject> subs = new ArrayList<>();
        for (IExpr sol : (IAST) r) {
            List<String> pretty = new ArrayList<>(), typed = new ArrayList<>();
            for (IExpr rule : (IAST) sol) {
                pretty.add(out(rule.first()) + " = " + pretty(out(rule.second())));
                typed.add(out(rule.first()) + "=" + typed(out(rule.second())));
            }
            subs.add(text(String.join(", ", pretty), String.join(", ", typed)));
        }
        return pod("Solution of the system", subs.isEmpty() ? List.of(text("no solutions", "no solutions")) : subs);
    }

    /**
     * Solves solve1 = solve2 in y(x): by DSolve, else as a linear equation of order 1, or of order 2
     * with constant coefficients.
     */
    private JSONObject diffEquation(JSONObject in, String y, String x) {
        String eq = yOf(sym(get(in, "solve1", "0")), y, x) + "-(" + yOf(sym(get(in, "solve2", "0")), y, x) + ")";
        String p = "(" + eq + ")/.{" + y + "''(" + x + ")->p2," + y + "'(" + x + ")->p1," + y + "(" + x + ")->p0}";
        String a2 = out(e("D(" + p + ",p2)")), a1 = out(e("D(" + p + ",p1)")), a0 = out(e("D(" + p + ",p0)"));
        String g = "(-(" + p + ")/.{p2->0,p1->0,p0->0})", title = "Solution of the differential equation";
        if (a2.equals("0")) {
            IExpr r = e("DSolve(" + eq + "==0," + y + "(" + x + ")," + x + ")");
            if (!out(r).matches(".*(DSolve|Derivative|').*")) {
                List<JSONObject> subs = new ArrayList<>();
                for (IExpr sol : (IAST) r) subs.add(sub(y + "(" + x + ") = ", sol.first().second()));
                return pod(title, subs);
            }
        }
        if (!e("FreeQ({" + a2 + "," + a1 + "," + a0 + "},p0|p1|p2)").isTrue()) throw new IllegalArgumentException("Only linear equations are solved here.");
        IExpr r;
        if (a2.equals("0")) {
            String m = "E^Integrate((" + a0 + ")/(" + a1 + ")," + x + ")";
            r = e("Simplify((Integrate(" + g + "/(" + a1 + ")*" + m + "," + x + ")+C(1))/" + m + ")");
        } else {
            if (!e("FreeQ({" + a2 + "," + a1 + "," + a0 + "}," + x + ")").isTrue()) throw new IllegalArgumentException("Order 2 needs constant coefficients.");
            IAST k = (IAST) need(e("r/.Solve(" + a2 + "*r^2+" + a1 + "*r+" + a0 + "==0,r)"), "Solve");
            String k1 = out(k.get(1)), k2 = out(k.get(k.argSize())), y1 = "E^((" + k1 + ")*" + x + ")", y2 = "E^((" + k2 + ")*" + x + ")";
            if (k1.equals(k2)) {
                y2 = x + "*" + y1;
            } else if (!e("Im(" + k1 + ")").isZero()) {
                String re = out(e("Re(" + k1 + ")")), im = out(e("Abs(Im(" + k1 + "))"));
                y1 = "E^((" + re + ")*" + x + ")*Cos(" + im + "*" + x + ")";
                y2 = "E^((" + re + ")*" + x + ")*Sin(" + im + "*" + x + ")";
            }
            String w = "((" + a2 + ")*Simplify(" + y1 + "*D(" + y2 + "," + x + ")-D(" + y1 + "," + x + ")*" + y2 + "))";
            r = e("Simplify(C(1)*" + y1 + "+C(2)*" + y2 + "-" + y1 + "*Integrate(" + y2 + "*" + g + "/" + w + "," + x + ")+"
                    + y2 + "*Integrate(" + y1 + "*" + g + "/" + w + "," + x + "))");
        }
        return pod(title, sub(y + "(" + x + ") = ", need(r, "Integrate")));
    }

    /**
     * The first terms of the Fourier series of f on [a,b], its coefficients integrated exactly, else
     * numerically.
     */
    private JSONObject fourier(String text, String f, String x, String a, String b) {
        String w = "(2*Pi/(" + b + "-(" + a + ")))", c = "2/(" + b + "-(" + a + "))*", series = "";
        List<JSONObject> subs = new ArrayList<>();
        boolean exact = true;
        for (int k = 0; k <= 3; k++) {
            for (String trig : k == 0 ? new String[] {"Cos"} : new String[] {"Cos", "Sin"}) {
                String term = trig + "(" + out(e(k + "*" + w)) + "*" + x + ")", g = "(" + f + ")*" + term;
                IExpr v = exact ? e(c + "Integrate(" + g + ",{" + x + "," + a + "," + b + "})") : null;
                exact = v != null && !out(v).contains("Integrate");
                if (!exact) v = e("Chop(" + c + "NIntegrate(" + g + ",{" + x + "," + a + "," + b + "},Method->\"GaussKronrod\"))");
                subs.add(sub((trig.equals("Cos") ? "a" : "b") + k + " = ", v));
                series += "+(" + out(v) + ")" + (k == 0 ? "/2" : "*" + term);
            }
        }
        subs.add(0, sub(text + " ≈ ", e(series)));
        return pod("Fourier series", subs);
    }

    /**
     * Solves an algebraic inequality by the signs between the roots of its numerator and denominator.
     */
    private JSONObject inequation(String text, String x) {
        Matcher m = Pattern.compile("[<>]=?").matcher(text);
        if (!m.find()) throw new IllegalArgumentException("An inequality needs <, >, <= or >=.");
        String op = m.group(), g = "Together(" + sym(text.substring(0, m.start())) + "-(" + sym(text.substring(m.end())) + "))";
        if (g.matches(".*(sin|cos|tan|cot)\\(.*")) throw new IllegalArgumentException("Only algebraic inequalities are solved here.");
        TreeMap<Double, String> points = new TreeMap<>();
        Set<Double> zeros = new HashSet<>();
        for (String part : new String[] {"Numerator", "Denominator"}) {
            for (IExpr sol : (IAST) need(e("Solve(" + part + "(" + g + ")==0," + x + ")"), "Solve")) {
                IExpr v = e("N(" + out(sol.first().second()) + ")");
                if (!v.isReal()) continue;
                points.put(v.evalDouble(), out(sol.first().second()));
                if (part.equals("Numerator")) zeros.add(v.evalDouble());
            }
        }
        Double[] at = points.keySet().toArray(new Double[0]);
        int n = at.length;
        // The pieces of the line: interval 0, point 0, interval 1, ..., point n-1, interval n.
        boolean[] holds = new boolean[2 * n + 1];
        for (int i = 0; i <= n; i++) {
            double t = n == 0 ? 0 : i == 0 ? at[0] - 1 : i == n ? at[n - 1] + 1 : (at[i - 1] + at[i]) / 2;
            double v = e(String.format(Locale.ROOT, "N(%s/.%s->%.12f)", g, x, t)).evalDouble();
            holds[2 * i] = op.startsWith("<") ? v < 0 : v > 0;
            if (i < n) holds[2 * i + 1] = op.length() == 2 && zeros.contains(at[i]);
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < holds.length; i++) {
            if (!holds[i]) continue;
            int j = i;
            while (j + 1 < holds.length && holds[j + 1]) j++;
            String lo = i == 0 ? null : points.get(at[(i - 1) / 2]), hi = j == 2 * n ? null : points.get(at[j / 2]);
            String lop = i % 2 == 1 ? "<=" : "<", hip = j % 2 == 1 ? "<=" : "<";
            parts.add(i == j && i % 2 == 1 ? x + "==" + lo : lo == null && hi == null ? "all real " + x
                    : lo == null ? x + hip + hi : hi == null ? x + lop.replace('<', '>') + lo : lo + lop + x + hip + hi);
            i = j;
        }
        String r = parts.isEmpty() ? "no solutions" : String.join("||", parts);
        return pod("Solution of the inequality", text(pretty(r).replace("||", " ∨ "), typed(r).replace("||", " or ")));
    }

    /**
     * The truth table and the simplest form of a logic expression.
     */
    private JSONObject logicTable(String expr) {
        List<String> vars = new ArrayList<>();
        for (IExpr v : (IAST) e("BooleanVariables(" + expr + ")")) {
            if (!v.isTrue() && !v.isFalse()) vars.add(out(v));
        }
        IAST values = (IAST) e("BooleanTable(" + expr + ",{" + String.join(",", vars) + "})");
        StringBuilder table = new StringBuilder(String.join(" ", vars)).append(vars.isEmpty() ? "f" : " | f");
        for (int row = 0; row < values.argSize(); row++) {
            table.append('\n');
            for (int i = 0; i < vars.size(); i++) table.append((row >> (vars.size() - 1 - i) & 1) == 0 ? "1 " : "0 ");
            table.append(vars.isEmpty() ? "" : "| ").append(values.get(row + 1).isTrue() ? 1 : 0);
        }
        String min = out(e("BooleanMinimize(" + expr + ")")).replace("True", "1").replace("False", "0");
        return pod("Truth table and simplest form", text(table.toString(), table.toString()),
                text(min.replace("&&", " ∧ ").replace("||", " ∨ ").replace("!", "¬"),
                        min.replace("&&", " and ").replace("||", " or ").replace("!", "not ")));
    }

    /**
     * Samples the curve (x, y) = xy over var from bottom (0) to top (2 pi), draws it as a PNG img_width
     * wide and stores it.
     * @param equal Whether both axes have the same scale.
     * @return The plot pod with its image subpod.
     */
    private JSONObject plot(String[] xy, String var, JSONObject in, boolean equal) throws IOException {
        double a = e("N(" + sym(get(in, "bottom", "0")) + ")").evalDouble(), b = e("N(" + sym(get(in, "top", "2*pi")) + ")").evalDouble();
        double[][] r = new double[2][];
        for (int k = 0; k < 2; k++) {
            IAST list = (IAST) e(String.format(Locale.ROOT, "Table(N(%s),{%s,%.12f,%.12f,%.12f})", xy[k], var, a, b, (b - a) / 400));
            r[k] = list.stream().mapToDouble(v -> v.isReal() ? v.evalDouble() : Double.NaN).toArray();
        }
        double[] xs = r[0], ys = r[1];
        double[] fy = Arrays.stream(ys).filter(Double::isFinite).sorted().toArray();
        double[] fx = Arrays.stream(xs).filter(Double::isFinite).sorted().toArray();
        if (fy.length == 0 || fx.length == 0) throw new IllegalArgumentException("The function has no real values to plot.");
        int w = imgWidth, h = w * 3 / 4, pad = 30;
        double x0 = fx[0], x1 = fx[fx.length - 1], y0 = fy[0], y1 = fy[fy.length - 1];
        double p0 = fy[fy.length / 50], p1 = fy[fy.length - 1 - fy.length / 50];
        if (y1 - y0 > 10 * (p1 - p0)) {
            y0 = p0;
            y1 = p1;
        }
        double dy = Math.max(y1 - y0, 1e-9) * 0.05 + (y1 - y0 < 1e-9 ? 1 : 0), dx = Math.max(x1 - x0, 1e-9) * 0.05;
        x0 -= dx; x1 += dx; y0 -= dy; y1 += dy;
        if (equal) {
            double sx = (x1 - x0) / (w - 2 * pad), sy = (y1 - y0) / (h - 2 * pad), s = Math.max(sx, sy);
            double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
            x0 = cx - s * (w - 2 * pad) / 2; x1 = cx + s * (w - 2 * pad) / 2;
            y0 = cy - s * (h - 2 * pad) / 2; y1 = cy + s * (h - 2 * pad) / 2;
        }
        double ax = (w - 2 * pad) / (x1 - x0), ay = (h - 2 * pad) / (y1 - y0), bx = pad - x0 * ax, by = h - pad + y0 * ay;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.GRAY);
        if (x0 < 0 && x1 > 0) g.drawLine((int) bx, 0, (int) bx, h);
        if (y0 < 0 && y1 > 0) g.drawLine(0, (int) by, w, (int) by);
        g.drawString(String.format(Locale.ROOT, "%.3g", x0), 2, h - 4);
        g.drawString(String.format(Locale.ROOT, "%.3g ", x1), w - 60, h - 4);
        g.drawString(String.format(Locale.ROOT, "%.3g", y1), 2, 12);
        g.drawString(String.format(Locale.ROOT, "%.3g", y0), 2, h - 18);
        Path2D path = new Path2D.Double();
        boolean on = false;
        for (int i = 0; i < xs.length; i++) {
            boolean seen = Double.isFinite(xs[i]) && Double.isFinite(ys[i]) && Math.abs(ys[i] - (y0 + y1) / 2) < 5 * (y1 - y0);
            if (seen && on) path.lineTo(bx + xs[i] * ax, by - ys[i] * ay);
            else if (seen) path.moveTo(bx + xs[i] * ax, by - ys[i] * ay);
            on = seen;
        }
        g.setClip(0, 0, w, h);
        g.setColor(new Color(0x1565C0));
        g.setStroke(new BasicStroke(2f));
        g.draw(path);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String name = "plot" + (IMAGES.size() + 1) + ".png";
        IMAGES.put(name, png.toByteArray());
        return pod("Plot", new JSONObject().put("img", name));
    }

    /**
     * Evaluates a Symja expression unless the computation was stopped.
     */
    private IExpr e(String s) {
        if (stopped) throw new IllegalStateException("stopped");
        return ev.eval(s);
    }

    /**
     * @return The result, if the function with the given head was not left unevaluated.
     */
    private static IExpr need(IExpr r, String head) {
        if (out(r).contains(head + "(")) throw new IllegalArgumentException("No result was found for this input.");
        return r;
    }

    /**
     * @return " ≈ " and the numeric value of an exact value that is not a plain number, else "".
     */
    private String approx(IExpr v) {
        return v.isNumber() || !v.isNumericFunction() ? "" : " ≈ " + pretty(e("N(" + out(v) + ")").toString());
    }

    /**
     * @return The plain input in a readable form.
     */
    private String p(String text) {
        return pretty(out(ev.parse(sym(text))));
    }

    private static String get(JSONObject in, String field, String empty) {
        String s = in.optString(field, "").trim();
        return s.isEmpty() ? empty : s;
    }

    /**
     * Translates the screens' plain input into Symja's syntax.
     */
    static String sym(String s) {
        return INPUT_WORDS.matcher(s).replaceAll(m -> SYMJA.get(m.group(1)));
    }

    /**
     * Writes the function y and its derivatives y', y'' (or dy/dx) as y(x), y'(x), y''(x).
     */
    private static String yOf(String s, String y, String x) {
        return s.replace("d" + y + "/d" + x, y + "'").replaceAll("(?<![a-zA-Z_])" + y + "('{0,2})(?!['(\\w])", y + "$1(" + x + ")");
    }

    /**
     * Turns logic words (not, and, xor, or, implies by binding; 1 and 0) into Symja functions.
     */
    static String logic(String s) {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("[a-z_]\\w*|\\d+|\\S").matcher(s);
        while (m.find()) tokens.add(m.group());
        int[] at = {0};
        String r = logicLevel(tokens, at, 0);
        if (at[0] < tokens.size()) throw logicError("unexpected '" + tokens.get(at[0]) + "'");
        return r;
    }

    private static String logicLevel(List<String> t, int[] at, int level) {
        if (level == LOGIC_WORDS.length) {
            String tok = at[0] < t.size() ? t.get(at[0]++) : "";
            if (tok.equals("not")) return "Not(" + logicLevel(t, at, level) + ")";
            if (tok.equals("(")) {
                String r = logicLevel(t, at, 0);
                if (at[0] >= t.size() || !t.get(at[0]++).equals(")")) throw logicError("')' expected.");
                return "(" + r + ")";
            }
            if (tok.equals("1") || tok.equals("0")) return tok.equals("1") ? "True" : "False";
            if (!tok.matches("[a-z_]\\w*") || Arrays.asList(LOGIC_WORDS).contains(tok)) {
                throw logicError(tok.isEmpty() ? "unexpected end." : "unexpected '" + tok + "'");
            }
            return tok;
        }
        String left = logicLevel(t, at, level + 1);
        while (at[0] < t.size() && t.get(at[0]).equals(LOGIC_WORDS[level])) {
            at[0]++;
            left = LOGIC_HEADS[level] + "(" + left + "," + logicLevel(t, at, level == 0 ? 0 : level + 1) + ")";
        }
        return left;
    }

    private static SyntaxError logicError(String error) {
        return new SyntaxError(0, 0, 0, "", error, 0);
    }

    /**
     * @return Symja's output form of the expression on one line.
     */
    static String out(IExpr x) {
        OutputFormFactory f = OutputFormFactory.get(true, false, 5, 7);
        f.setIgnoreNewLine(true);
        return f.toString(x);
    }

    /**
     * @return The output as plain text the screens can send back.
     */
    static String typed(String o) {
        return words(o, TYPED).replace("->", "=").replace("==", "=").toLowerCase();
    }

    /**
     * @return The output in a readable form.
     */
    static String pretty(String o) {
        o = words(o, PRETTY).replace("->", " = ").replace("==", " = ")
                .replace("<=", " ≤ ").replace(">=", " ≥ ").replace("<", " < ").replace(">", " > ").replace("*", "·");
        o = Pattern.compile("\\b([A-Z][a-zA-Z]+)\\(").matcher(o).replaceAll(m -> m.group(1).toLowerCase() + "(");
        return Pattern.compile("\\^(\\d+)(?![\\d.])").matcher(o).replaceAll(m -> m.group(1).chars()
                .mapToObj(c -> String.valueOf("⁰¹²³⁴⁵⁶⁷⁸⁹".charAt(c - '0'))).reduce("", String::concat));
    }

    private static String words(String o, Map<String, String> to) {
        return OUTPUT_WORDS.matcher(o.replaceAll("C\\((\\d+)\\)", "C$1")).replaceAll(m -> to.get(m.group(1)));
    }

    /**
     * @return A text subpod for the value with a readable label.
     */
    private static JSONObject sub(String label, IExpr v) {
        return text(label + pretty(out(v)), typed(out(v)));
    }

    private static JSONObject text(String pretty, String pprint) {
        return new JSONObject().put("pretty", pretty).put("pprint", pprint);
    }

    private static JSONObject pod(String title, JSONObject... subs) {
        return pod(title, Arrays.asList(subs));
    }

    private static JSONObject pod(String title, List<JSONObject> subs) {
        return new JSONObject().put("title", title).put("subpods", new JSONArray(subs));
    }
}
