package com.zennotec.ipp.core.listeners;

import com.zennotec.ipp.core.Project;

/**
 * Receives project lifecycle events: a project opened or closed in a workspace, and translation
 * tables imported by the user.
 */
public interface IProjectListener
{
    /**
     * This method sends an event whenever a Project is opened in a Workspace.
     *
     * @param prj the project being opened
     */
    public void projectOpened(Project prj);

    /**
     * This method sends an event whenever a Project is closed in a Workspace.
     *
     * @param prj the project being closed.
     */
    public void projectClosed(Project prj);

    /**
     * This method sends an event when a translation table was imported by the user.
     *
     * @param prj the project, if any, that was refreshed due to the translations being imported.
     */
    public void translationImported(Project prj);
}
