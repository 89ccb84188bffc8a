/*
 * Reads a properties file (pull.cfg by default, or the path given as the first argument) for a
 * remote URL, local path, username and token, then uses JGit to bring a local checkout up to date.
 * If the working directory itself holds a .git folder, it fetches and hard-resets to origin/main,
 * dropping local changes. Otherwise it clones into localPath when that path is absent, or pulls
 * when the path already holds a .git folder. Any failure is printed, and an opened repository is
 * closed afterwards.
 */
package com.fentalix.tool_puller;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class Tool_Puller {
    private static final String CONFIG_FILE = "pull.cfg";

    public static void main(String[] args) {
        String configFilePath = CONFIG_FILE;

        if (args.length > 0) {
            configFilePath = args[0]; // Use provided config file path
        }

        Properties config = new Properties();
        // Declared outside the try so the finally block can close whatever was opened.
        Git git = null;

        try (FileInputStream input = new FileInputStream(configFilePath)) {
            config.load(input);

            // Missing keys come back as null; a null localPath makes new File throw
            // NullPointerException, which the catch below prints.
            String githubUrl = config.getProperty("githubUrl");
            String localPath = config.getProperty("localPath");
            String username = config.getProperty("username");
            String token = config.getProperty("token");

            UsernamePasswordCredentialsProvider credentialsProvider =
                new UsernamePasswordCredentialsProvider(username, token);

            File repoDir;

            File currentDir = new File(".");
            File currentGitDir = new File(currentDir, ".git");

            // The working directory wins over localPath, so githubUrl and localPath are ignored in
            // this branch.
            if (currentGitDir.exists() && currentGitDir.isDirectory()) {
                // Using current directory as Git repository
                System.out.println("Using current directory.");
                git = Git.open(currentDir);

                // Fetch latest changes
                git.fetch()
                   .setCredentialsProvider(credentialsProvider)
                   .call();

                // Force reset to match remote, discarding local changes
                git.reset()
                   .setMode(ResetCommand.ResetType.HARD)
                   .setRef("origin/main")
                   .call();

                System.out.println("Repository reset to latest remote state (conflicts ignored).");
            } else {
                repoDir = new File(localPath);
                // Only a path that does not exist at all is cloned into; an existing folder goes
                // to the checks below.
                if (!repoDir.exists()) {
                    // Clone the repository
                    git = Git.cloneRepository()
                             .setURI(githubUrl)
                             .setDirectory(repoDir)
                             .setCredentialsProvider(credentialsProvider)
                             .call();
                    System.out.println("Repository cloned.");
                } else {
                    File gitFolder = new File(repoDir, ".git");
                    if (gitFolder.exists()) {
                        // Existing Git repository at target location
                        git = Git.open(repoDir);

                        PullResult result = git.pull()
                                               .setCredentialsProvider(credentialsProvider)
                                               .call();
                        // Prints true only when both the fetch and the merge or rebase step
                        // succeeded.
                        System.out.println("Pulled latest changes: " + result.isSuccessful());
                    } else {
                        throw new IllegalStateException("Target directory exists but is not a Git repository: " + localPath);
                    }
                }
            }
        } catch (Exception e) {
            // main still returns normally after any error, so the exit status does not show a
            // failure.
            e.printStackTrace();
        } finally {
            // Closed even when a fetch, reset or pull fails after the repository was opened.
            if (git != null) {
                git.close();
            }
        }
    }
}
