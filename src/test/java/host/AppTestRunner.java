/*
 * Gives the start runners and widget tests a Robolectric runner that differs from the stock one
 * only in how its sandbox class loader is set up.
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's own Apache HttpClient: android-all carries a few old org.apache.http
 * classes that do not fit httpclient 4.5's, so the sandbox leaves that package to the class path,
 * where httpclient comes first (pom.xml).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for this method and adds one exclusion; the
        // prefix ends in a dot, so it covers org.apache.http and its subpackages but no package
        // whose name merely begins the same way.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
