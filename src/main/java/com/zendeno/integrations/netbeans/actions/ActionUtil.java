package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.netbeans.api.project.Project;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;

/**
 * Reads the property files of an Ant-based project and reports what a free-form project lacks.
 */
public class ActionUtil {

    private ActionUtil() {
    }

    /**
     * Returns nbproject/project.properties, or null when the project has none (a free-form
     * project).
     */
    public static Properties readProjectProperties(Project project) {
        return readProperties(project, "nbproject/project.properties");
    }

    /**
     * Returns nbproject/private/private.properties, or null when it cannot be read.
     */
    public static Properties readPrivateProperties(Project project) {
        return readProperties(project, "nbproject/private/private.properties");
    }

    public static void debugErrorMessage() {
        ZendeNoModule.message("To profile a free-form project, please add a target named \""
                + ProfileProjectAction.PROFILE_TARGET_NAME + "\" to " + ProfileProjectAction.IDE_TARGETS_FILE + ".",
                NotifyDescriptor.INFORMATION_MESSAGE);
    }

    private static Properties readProperties(Project project, String path) {
        FileObject file = project.getProjectDirectory().getFileObject(path);
        if (file == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = file.getInputStream()) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties;
    }
}
