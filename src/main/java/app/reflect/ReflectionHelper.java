/*
 * Picks, once at class load, which reflection factory renders lambdas: an implementation loaded by
 * class name if it is present, else the plain one, and renderLambda always delegates to that
 * choice.
 */
package app.reflect;

public class ReflectionHelper {

    private static final ReflectionFactory factory;
    private static final b2.a_2[] emptyClasses;

    static {
        ReflectionFactory impl = null;
        try {
            Class<?> implClass = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
            // Needs an accessible no-argument constructor; any of the four caught failures leaves
            // impl null.
            impl = (ReflectionFactory)implClass.newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
        // fall back to the plain factory when the full reflection implementation is not available
        factory = impl != null ? impl : new ReflectionFactory();
        emptyClasses = new b2.a_2[0];
    }

    public static String renderLambda(Lambda lambda) {
        return factory.renderLambdaToString(lambda);
    }

}
