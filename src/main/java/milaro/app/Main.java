/*
 * Starts the program. Unless the dontcatch system property is set, it first installs a
 * dialog-based handler for uncaught exceptions, then checks the arguments. With -tail it dumps the
 * binary log and stops. Otherwise it shows a splash screen, extracts a bundled native library and
 * builds the Application. It then either loads the default or a named experiment and shows the
 * main window, or with -view opens only the data viewer. The splash screen is disposed through the
 * event queue once this work is queued.
 */
package milaro.app;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import milaro.Util;
import milaro.app.gui.SplashScreen;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.file.BadExperimentFileException;
import milaro.file.BinaryLogRetriever;
import milaro.sim.Mediator;
import milaro.sim.SimulationPNPException;

public class Main {
    
    private static SplashScreen splashScreen;
    
    /**
     * Returns whether the look and feel was installed. Any of the four failures is printed to
     * stderr and the current look and feel stays.
     */
    private static boolean loadLAF(String lafClassName) {
        Throwable e;
        try {
            UIManager.setLookAndFeel(lafClassName);
            return true;
        } catch (ClassNotFoundException cnfe) {
            e = cnfe;
        } catch (IllegalAccessException iae) {
            e = iae;
        } catch (UnsupportedLookAndFeelException ulaf) {
            e = ulaf;
        } catch (InstantiationException ie) {
            e = ie;
        }
        System.err.println("loadLAF() failed: " + e);
        return false;
    }

    /**
     * Main method for application. Other applications may instantiate the
     * Mediator directly.
     * @param argv some arguments.
     */
    public static void main(String[] argv) {
        if (System.getProperty("dontcatch") == null) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        }
        int n = argv.length;
        // Accepted forms are no arguments, -nosplash alone, -load with one file, and -tail or
        // -view with an experiment file and an optional log file name. Anything else prints the
        // usage and ends main.
        if (n == 0
            || n == 1 && argv[0].equals("-nosplash")
            || n == 2 && argv[0].equals("-load")
            || (n == 2 || n == 3) && argv[0].equals("-tail")
            || (n == 2 || n == 3) && argv[0].equals("-view")) {
           // ok
        } else {
            System.out.println(
                String.format(
                    "Usage with arguments:%n" +
                    "-load experiment.xml%n" +
                    "\tLoad experiment instead of the default one%n" +
                    "-view experiment.xml [milaro.binlog]%n" +
                    "\tView binary log of the experiment graphically%n" +
                    "-tail experiment.xml [milaro.binlog]%n" +
                    "\tTail dump binary log (like the Unix tail command)"
                )
            );
            return;
        }
        // Example: "-view exp.xml run.binlog" gives run.binlog; with only two arguments
        // milaro.binlog is used for -tail, while -view keeps the experiment's own BinaryLog
        // property.
        String logFileName = (n == 3) ? argv[2] : "milaro.binlog";
        // Tail mode returns before any splash screen, native library or window is created.
        if ((n == 2 || n == 3) && argv[0].equals("-tail")) {
            BinaryLogRetriever.tail(argv[1], logFileName);
            return;
        }
        
        if (n != 1 || !argv[0].equals("-nosplash")) {
            splashScreen = new SplashScreen();
            splashScreen.splash();
        }

        extractNativeLibrary();
        
        Application application = initApplication();
        // Testing n == 0 first keeps argv[0] from being read on an empty array.
        if (n == 0 || argv[0].equals("-nosplash")) {
            loadDefaultExperiment(application);
            application.show();
        } else if (argv[0].equals("-load")) {
            loadExperiment(application, argv[1]);
            application.show();
        } else if (argv[0].equals("-view")) {
            // The experiment is not handed to the simulation, which would start the log anew.
            Experiment experiment = readExperiment(argv[1]);
            // readExperiment has already shown the error, so the viewer opens on the empty
            // experiment. The main window is never shown here, so closing the viewer exits the
            // program.
            if (experiment == null) {
                experiment = Experiment.NULL;
            } else if (n == 3) {
                experiment = withBinaryLog(experiment, logFileName);
            }
            application.showViewData(experiment);
        } else {
            assert false;
        }
        // Disposal is queued behind the events already posted during startup.
        EventQueue.invokeLater(
            new Runnable() {
                public void run() {
                    if (splashScreen != null) {
                        splashScreen.dispose();
                    }
                }
            }
        );
    }
    
    /**
     * The system look and feel is set before the Application's frames are constructed. Starting
     * with the empty experiment puts the buttons into the loaded state.
     */
    private static Application initApplication() {
        String systemLAFClass = UIManager.getSystemLookAndFeelClassName();
        loadLAF(systemLAFClass);
        Application application = new Application(new Mediator());
        application.setExperiment(Experiment.NULL);
        return application;
    }
    
    /**
     * The name is resolved relative to Main's package and read as ISO-8859-1. A missing resource
     * ends in a NullPointerException, and any I/O error also returns null, which
     * Application.loadExperiment ignores.
     */
    private static Reader getResource(String s) {
        Class mainClass = milaro.app.Main.class;
        try {
            return new InputStreamReader(mainClass.getResource(s).openStream(), Charset.forName("ISO-8859-1"));
        } catch (IOException ioe) {
        } catch (NullPointerException npe) {
        }
        return null;
    }

    /**
     * Reads an experiment file. A failure is shown in a dialog and gives null.
     */
    public static Experiment readExperiment(String experimentFileName) {
        // Each failure kind is reported in its own dialog before null is returned.
        try {
            return new Experiment(new FileReader(experimentFileName));
        } catch (FileNotFoundException fnfe) {
            Util.showFileNotFoundMessage(experimentFileName);
        } catch (milaro.exp.ExperimentInvalidException eie) {
            eie.printStackTrace();
            Util.showErrorMessage("Internal Problem loading file", "Internal problem loading file\n'" + experimentFileName + "',\n detail: " + eie.getCause());
        } catch (BadExperimentFileException befe) {
            Util.showErrorMessage("Bad Experiment file", new StringBuilder().append("The file\n'").append(experimentFileName).append("'\ncouldn't be validated as\n").append("a milaRo experiment XML file:\n\n").append(befe.getMessage()).toString());
        }
        return null;
    }

    /**
     * A null experiment or a SimulationPNPException from setExperiment ends at the empty
     * experiment; success returns early.
     */
    private static void loadExperiment(Application application, String experimentFileName) {
        Experiment experiment = readExperiment(experimentFileName);
        try {
            if (experiment != null) {
                application.setExperiment(experiment);
                if (experiment.getValidationProblem() != null) {
                    Util.showErrorMessage("Problem validating experiment", experiment.getValidationProblem());
                }
                return;
            }
        } catch (SimulationPNPException spnpe) {
            spnpe.printStackTrace();
        }
        // Reached only after a failure; success returns early.
        application.setExperiment(Experiment.NULL);
    }

    /**
     * The same experiment with its BinaryLog property naming the given log.
     */
    private static Experiment withBinaryLog(Experiment experiment, String logFileName) {
        // The properties are copied into a new map, so the original experiment's map is left
        // unchanged; every other value is passed through as it is.
        Map<String, String> properties = new HashMap<String, String>(experiment.getProperties());
        properties.put("BinaryLog", logFileName);
        return new Experiment(experiment.getDescription(), experiment.getInitialTemperature(), experiment.getTimestep(),
                experiment.getWidth(), experiment.getHeight(), experiment.getDepth(), experiment.getColor(),
                experiment.hasRandomSeed(), experiment.getRandomSeed(),
                new ArrayList<ParticleClass>(experiment.getParticleClasses().values()), experiment.getReactions(), properties);
    }

    /**
     * The bundled default experiment failing to load trips an assertion when assertions are
     * enabled, and otherwise falls back to the empty experiment.
     */
    private static void loadDefaultExperiment(Application application) {
        try {
            application.loadExperiment(getResource("DefaultExperiment.xml"));
        } catch (BadExperimentFileException befe) {
            assert false;
            application.setExperiment(Experiment.NULL);
        }
    }

    /**
     * Copies /jogl.dll from the classpath root into the working directory one byte at a time
     * through buffered streams. It runs only when the resource exists and no file of that name is
     * present yet; an I/O failure is only printed.
     */
    private static void extractNativeLibrary() {
        java.net.URL resource = milaro.app.Main.class.getResource("/jogl.dll");
        if (resource != null && !new File("jogl.dll").exists()) {
            System.out.println("Extracting jogl.dll...");
            try {
                java.io.InputStream is = new java.io.BufferedInputStream(resource.openStream());
                java.io.OutputStream os = new java.io.BufferedOutputStream(new java.io.FileOutputStream("jogl.dll"));
                int b;
                while (-1 != (b = is.read())) {
                    os.write(b);
                }
                is.close();
                os.close();
                System.out.println("jogl.dll extraction successful");
            } catch (java.io.IOException ioe) {
                System.out.println("jogl.dll extraction failed: " + ioe);
            }
        }
    }
}
