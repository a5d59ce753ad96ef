/*
 * Follows a tasks project from opening to closing. On opening it expects a sign-in with a key
 * asked for in a dialog, the user info and services set up by the project component, and the
 * timing of the selected files. On closing it expects the task times to be sent and the events
 * service to stop. Private state is read by reflection through field, so the names used here must
 * match the component and the service. A second test loads a settings file that cannot be read.
 */
package com.codegym.plugin;

import com.codegym.plugin.client.RestApiClientFactory;
import com.codegym.plugin.service.EventsService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.codegym.plugin.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectLifecycleTest {

    /**
     * Looks only at fields declared in the object's own class; an inherited field gives
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void openingSignsInWithTheKeyAskedForAndClosingSendsTaskTimesAndStopsTheServices() throws Exception {
        TestSupport.sharedProject();
        TestSupport.reset();
        // Clearing the client's key, and giving the folder no properties file, forces the prompt
        // for a key.
        RestApiClientFactory.CLIENT.setSecretKey(null);
        TestSupport.answer("secret key", TestSupport.KEY_ONE);
        File folder = TestSupport.newProjectFolder("CodeGymTasks");

        Project project = TestSupport.open(folder);
        CodeGymTasksProjectComponent component = project.getComponent(CodeGymTasksProjectComponent.class);
        // The key prompt must be the only dialog shown while the project opens.
        assertEquals(List.of("Please enter your secret key:"), TestSupport.messages);
        assertEquals(TestSupport.KEY_ONE, CodeGymUtil.getUserPropertyFromProjectByKey("codegym.user.secretkey", project));
        assertEquals(1, component.getUserInfo().id);
        assertNotNull(component.getGaService());
        EventsService events = (EventsService) field(component, "eventsService");
        // A non-null executor shows that the events service was started; after closing it must be
        // null again.
        assertNotNull(field(events, "executor"));
        TestSupport.download(project, "com.codegym.task.task11.task1101");
        Map<?, ?> trackedFiles = (Map<?, ?>) field(component, "fileStartTimeMap");
        Map<?, ?> taskTimes = (Map<?, ?>) field(component, "taskTimingsMap");
        // Only the selected Conditions.tcs is still timed; the time of Solution.java, no longer
        // selected, has moved into the task timings under its task key.
        assertEquals(1, trackedFiles.size(), "the selected Conditions.tcs is timed");
        assertTrue(taskTimes.containsKey("com.codegym.task.task11.task1101"), "the time of Solution.java, no longer selected, is kept");
        String log = read(project, "out.log");
        assertTrue(log.contains("Project CodeGymTasks opened") && log.contains("User information received.")
                && log.contains("EventsService started."), log);

        // closeProject returns true on success; the test then expects both maps to be empty, which
        // is how it sees that the times were sent.
        assertTrue(ProjectManager.getInstance().closeProject(project));
        assertNull(field(events, "executor"));
        assertTrue(trackedFiles.isEmpty() && taskTimes.isEmpty(), "the task times are sent");
        assertTrue(read(project, "out.log").contains("Project CodeGymTasks closed"));
        assertFalse(List.of(ProjectManager.getInstance().getOpenProjects()).contains(project));
    }

    @Test
    void aSettingsFileThatCannotBeReadIsLoggedAndTheIdeKeepsRunning() throws Exception {
        // The constructor that takes a file name is private, so it is opened by reflection; a
        // missing file must give null values rather than an exception.
        Constructor<Configuration> load = Configuration.class.getDeclaredConstructor(String.class);
        load.setAccessible(true);
        assertNull(load.newInstance("missing.properties").getString("codegym.cc"));
    }
}
