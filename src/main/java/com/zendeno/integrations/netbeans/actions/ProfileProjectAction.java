/*
 * Starts a ZendeNo profiling run for the NetBeans main project. performAction fires a
 * main-project-sensitive wrapper action, which calls back into perform with the current main
 * project, or null if none is set. perform picks one of three start paths. If the project
 * properties cannot be read, it takes the free-form path, which needs ide-targets.xml. If the
 * private properties name j2ee.server.instance, it takes the server path; otherwise it takes the
 * main-class path. Each path fills a fresh Properties with the keys below and passes it, with a
 * target name, to the bridge's startProfiling.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;

import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

/**
 * Profiles the main project with ZendeNo, choosing a free-form, server or main-class start
 * depending on which project properties can be read.
 */
public class ProfileProjectAction extends CallableSystemAction implements ProjectActionPerformer {

    /**
     * Keys written into the custom properties that are passed to the bridge; the SAS and Tomcat
     * keys are set only on the server path.
     */
    public static final String SERVER_TYPE_KEY = "zendeno.serverType";
    public static final String SAS_HOME_KEY = "zendeno.sasHome";
    public static final String SAS_DOMAIN_DIR_KEY = "zendeno.sasDomainDir";
    public static final String SAS_DOMAIN_KEY = "zendeno.sasDomain";
    public static final String TOMCAT_HOME_KEY = "zendeno.tomcatHome";
    public static final String FREEFORM_PROJECT_KEY = "zendeno.freeformProject";

    /**
     * Values stored under SERVER_TYPE_KEY, chosen from the shape of the server instance string.
     */
    public static final String TOMCAT_SERVER_TYPE = "tomcat";
    public static final String SUN_SERVER_TYPE = "sun";

    /**
     * The free-form path runs this target; the main-class and server paths run "run" instead.
     */
    public static final String PROFILE_TARGET_NAME = "profile-zendeno";
    /**
     * Resolved against the project directory; if it is missing, the free-form path stops before
     * profiling.
     */
    public static final String IDE_TARGETS_FILE = "nbproject/ide-targets.xml";

    /**
     * Wraps this performer so the platform supplies the main project to perform; it reuses
     * getName() as the label and passes no icon.
     */
    private Action mainProjectAction = MainProjectSensitiveActions.mainProjectSensitiveAction(this, getName(), null);

    /**
     * Accepts every project, so the wrapper's enablement never depends on the project type;
     * perform itself handles the no-project case.
     */
    public boolean enable(Project project) {
        return true;
    }

    @Override
    public void performAction() {
        // The wrapper ignores the event details and calls perform with the main project, so id 0
        // and a null command are enough.
        mainProjectAction.actionPerformed(new ActionEvent(this, 0, null));
    }

    public String getName() {
        return "Profile Main Project With ZendeNo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected String iconResource() {
        return "/com/zendeno/integrations/netbeans/actions/resources/profile.png";
    }

    /**
     * project is null when no main project is set; the user gets a notice and nothing starts.
     */
    public void perform(Project project) {
        if (project == null) {
            ZendeNoModule.message("There is no main project.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        // Assumes the project lookup provides ProjectInformation for the display name.
        String projectName = project.getLookup().lookup(ProjectInformation.class).getDisplayName();
        Properties customProperties = new Properties();
        Properties projectProperties = ActionUtil.readProjectProperties(project);
        // Null project properties are taken as a free-form project, so projectProperties
        // stays null on this path.
        if (projectProperties == null) {
            // free-form project: requires the ide-targets.xml file
            FileObject ideTargetsFile = project.getProjectDirectory().getFileObject(IDE_TARGETS_FILE);
            if (ideTargetsFile == null) {
                ActionUtil.debugErrorMessage();
                return;
            }

            // projectProperties is null on this call, so the bridge receives no project properties
            // for free-form runs.
            startFreeformProfiling(customProperties, projectName, project, projectProperties);
        } else {
            Properties privateProperties = ActionUtil.readPrivateProperties(project);
            if (privateProperties == null) {
                ZendeNoModule.message("The private project properties could not be read.", NotifyDescriptor.INFORMATION_MESSAGE);
                return;
            }

            // Whether this private property is present decides between server profiling and
            // main-class profiling.
            String serverInstance = privateProperties.getProperty("j2ee.server.instance");
            if (serverInstance != null) {
                startServerProfiling(serverInstance, customProperties, projectName, project, projectProperties);
            } else {
                startMainClassProfiling(customProperties, projectName, project, projectProperties);
            }
        }
    }

    /**
     * Marks the run as free-form and passes a null data object, so the target comes from
     * ide-targets.xml rather than a class.
     */
    private void startFreeformProfiling(Properties customProperties, String projectName, Project project,
                                        Properties projectProperties) {
        // Runs the profile-zendeno target from ide-targets.xml without a data object.
        customProperties.put(FREEFORM_PROJECT_KEY, "true");
        ZendeNoModule.getBridge().startProfiling(null, projectName, customProperties, project, projectProperties,
                                                   new String[] {PROFILE_TARGET_NAME});
    }

    private void startMainClassProfiling(Properties customProperties, String projectName, Project project,
                                         Properties projectProperties) {
        // standard project without a server instance, started via its main class
        String mainClass = projectProperties.getProperty("main.class", "");
        // The empty default means a missing key and an empty value both stop here.
        if (mainClass.length() == 0) {
            ZendeNoModule.message("No main class has been set for the project.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        // Example: com.example.Main becomes com/example/Main.java, which is looked up across all
        // globally registered class paths.
        String mainClassFile = mainClass.replace('.', '/') + ".java";
        FileObject mainClassResource = GlobalPathRegistry.getDefault().findResource(mainClassFile);
        if (mainClassResource == null) {
            ZendeNoModule.message("Cannot find " + mainClass, NotifyDescriptor.ERROR_MESSAGE);
            return;
        }

        DataObject mainClassDataObject;
        try {
            mainClassDataObject = DataObject.find(mainClassResource);
        } catch (DataObjectNotFoundException e) {
            ZendeNoModule.message("Cannot find data object for " + mainClass, NotifyDescriptor.ERROR_MESSAGE);
            return;
        }

        // Copies the main class into the custom properties, and the data object found above goes
        // to the bridge with the "run" target.
        customProperties.setProperty("main.class", mainClass);
        ZendeNoModule.getBridge().startProfiling(mainClassDataObject, projectName, customProperties, project,
                                                   projectProperties, new String[] {"run"});
    }

    private void startServerProfiling(String serverInstance, Properties customProperties, String projectName, Project project,
                                      Properties projectProperties) {
        // deploying against a registered server
        if (serverInstance.startsWith("tomcat")) {
            customProperties.setProperty(SERVER_TYPE_KEY, TOMCAT_SERVER_TYPE);
            // For ids containing "$bundled_home", only the server type is set, and no Tomcat home
            // is recorded.
            if (serverInstance.indexOf("$bundled_home") == -1) {
                // The base directory is tried first, so it wins over home when both appear; for
                // "tomcat:home=/opt/tc:base=/srv/tcb" it yields "/srv/tcb".
                Pattern tomcatBasePattern = Pattern.compile("tomcat.*:home=.*:base=(.*)");
                Matcher matcher = tomcatBasePattern.matcher(serverInstance);
                if (!matcher.find()) {
                    // Fallback with no base part: "tomcat:home=/opt/tc" yields "/opt/tc", which is
                    // everything after ":home=".
                    Pattern tomcatHomePattern = Pattern.compile("tomcat.*:home=(.*)");
                    matcher = tomcatHomePattern.matcher(serverInstance);
                    if (!matcher.find()) {
                        ZendeNoModule.message("Cannot find Tomcat home.", NotifyDescriptor.ERROR_MESSAGE);
                        return;
                    }
                }
                String tomcatHome = matcher.group(1);
                // A relative path is resolved against the netbeans.user system property, and its
                // bin directory is created with a single-level mkdir if absent.
                if (!new File(tomcatHome).isAbsolute()) {
                    tomcatHome = new File(System.getProperty("netbeans.user"), tomcatHome).getPath();
                    File tomcatBinDir = new File(tomcatHome, "bin");
                    if (!tomcatBinDir.exists()) {
                        tomcatBinDir.mkdir();
                    }
                }
                customProperties.setProperty(TOMCAT_HOME_KEY, tomcatHome);
            }
        } else if (serverInstance.equals("deployer:Sun:AppServer::localhost:4848")) {
            customProperties.setProperty(SERVER_TYPE_KEY, SUN_SERVER_TYPE);
        } else if (serverInstance.indexOf("deployer:Sun:AppServer::") > 0 && serverInstance.indexOf(']') > 0) {
            // Domain location and name come from these per-instance properties; if they are null,
            // an error is shown and profiling stops.
            Properties sasProperties = ZendeNoModule.getSasProperties(serverInstance);
            if (sasProperties == null) {
                ZendeNoModule.error("The properties for the server instance cannot be read.");
                return;
            }
            
            customProperties.setProperty(SERVER_TYPE_KEY, SUN_SERVER_TYPE);
            customProperties.setProperty(SAS_HOME_KEY, serverInstance.substring(1, serverInstance.indexOf(']')));
            customProperties.setProperty(SAS_DOMAIN_DIR_KEY, sasProperties.getProperty("LOCATION"));
            customProperties.setProperty(SAS_DOMAIN_KEY, sasProperties.getProperty("DOMAIN"));
        } else {
            // Any other server id only shows this notice, and no profiling starts.
            ZendeNoModule.message("Profiling web projects is only possible with Tomcat servers and\nSun " +
                                    "application servers.\n\nFor other application servers, please use the integration wizard" +
                                    " in the\nZendeNo GUI.", NotifyDescriptor.INFORMATION_MESSAGE);
            return;
        }

        // Server runs pass no data object and use the "run" target with the server keys set above.
        ZendeNoModule.getBridge().startProfiling(null, projectName, customProperties, project, projectProperties,
                                                   new String[] {"run"});
    }
}
