/*
 * Runs the Tool_Puller program end to end as a separate JVM against a local bare repository.
 * Before each test, a seed repository pushes a commit adding a.txt to the remote's main branch.
 * Later calls to push add commits for the program to pull. run writes the config the program reads
 * from the working folder, starts the program there and returns its combined output, which the
 * tests search for fixed messages.
 */
package com.fentalix.tool_puller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Tool_PullerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File remote;
    private Git seed;
    private File work;

    @Before
    public void makeRemote() throws Exception {
        remote = tmp.newFolder("remote.git");
        // The bare remote starts on main, so the seed's pushes to main create the branch that
        // later clones check out.
        Git.init().setBare(true).setInitialBranch("main").setDirectory(remote).call().close();
        seed = Git.init().setInitialBranch("main").setDirectory(tmp.newFolder("seed")).call();
        push("a.txt");
        work = tmp.newFolder("work");
    }

    @Test
    public void clonesIntoLocalPath() throws Exception {
        File local = new File(work, "copy");
        assertContains(run(local), "Repository cloned.");
        assertEquals("a.txt", read(local, "a.txt"));
    }

    @Test
    public void pullsNewCommitWithConfigArgument() throws Exception {
        File local = new File(work, "copy");
        // Cloning before the second push leaves the copy one commit behind, so the pull has b.txt
        // to fetch.
        Git.cloneRepository().setURI(remote.getPath()).setDirectory(local).call().close();
        push("b.txt");
        // The config goes to other.cfg and that name is passed as args[0], so this checks that the
        // program reads the given path instead of pull.cfg.
        assertContains(run(local, "other.cfg"), "Pulled latest changes: true");
        assertEquals("b.txt", read(local, "b.txt"));
    }

    @Test
    public void resetsWorkingFolderToOriginMain() throws Exception {
        // The working folder itself is a clone, while the config's localPath names a folder that
        // does not exist.
        Git.cloneRepository().setURI(remote.getPath()).setDirectory(work).call().close();
        Files.writeString(new File(work, "a.txt").toPath(), "edit");
        push("b.txt");
        String out = run(new File(work, "unused"));
        assertContains(out, "Using current directory.");
        assertContains(out, "Repository reset to latest remote state (conflicts ignored).");
        // The edited a.txt is restored and HEAD matches the seed's HEAD, so the reset dropped the
        // local change and moved to the b.txt commit.
        assertEquals("a.txt", read(work, "a.txt"));
        try (Git git = Git.open(work)) {
            assertEquals(seed.getRepository().resolve("HEAD"), git.getRepository().resolve("HEAD"));
        }
    }

    @Test
    public void printsErrorsAndExitsNormally() throws Exception {
        File plain = tmp.newFolder("plain");
        assertContains(run(plain), "Target directory exists but is not a Git repository: " + plain);
        // A null local writes no config, so the named file is missing, yet the program must still
        // exit 0.
        assertContains(run(null, "missing.cfg"), "java.io.FileNotFoundException: missing.cfg");
    }

    // Commits a file holding its own name to the seed and pushes it to the remote's main.
    private void push(String name) throws Exception {
        Files.writeString(new File(seed.getRepository().getWorkTree(), name).toPath(), name);
        seed.add().addFilepattern(name).call();
        seed.commit().setMessage(name).call();
        seed.push().setRemote(remote.getPath()).add("main").call();
    }

    // Writes the config (to args[0], or pull.cfg) unless local is null, then runs the program in
    // the working folder and returns what it printed; it must exit 0.
    private String run(File local, String... args) throws Exception {
        if (local != null) {
            Files.writeString(new File(work, args.length > 0 ? args[0] : "pull.cfg").toPath(),
                "githubUrl=" + remote + "\nlocalPath=" + local + "\nusername=u\ntoken=t\n");
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), Tool_Puller.class.getName());
        builder.command().addAll(Arrays.asList(args));
        // Merging stderr lets printed errors be matched. Reading all output before waitFor keeps
        // the child from stalling on a full pipe.
        Process process = builder.directory(work).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // The output serves as the failure message, so a nonzero exit shows what the program
        // printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private static String read(File dir, String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    private static void assertContains(String out, String expected) {
        assertTrue(out, out.contains(expected));
    }
}
