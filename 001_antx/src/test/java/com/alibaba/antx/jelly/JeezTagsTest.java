/*
 * Tests of the default-namespace tags, antx:eval, the tools put in the context, and the Ant output
 * modes, each run inside this JVM through AntxRun on a fresh home. The first test builds one
 * script whose default goal "all" covers targets, pre- and post-goals, setRequiresAction,
 * profiles, a defined tag, eval, exec and copy, then checks the order of their output and a
 * failing eval without a value. The second test checks which echo lines show and how they are
 * prefixed in the normal mode and with -E and -d.
 */
package com.alibaba.antx.jelly;

import static com.alibaba.antx.AntxRun.assertOrder;
import static com.alibaba.antx.AntxRun.project;
import static com.alibaba.antx.AntxRun.run;
import static com.alibaba.antx.AntxRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.antx.AntxRun;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The tags of the default namespace, antx:eval, context tools and the Ant output modes.
 */
public class JeezTagsTest {
    @Before
    public void newHome() {
        AntxRun.newHome();
    }

    @Test
    public void jeezTagsEvalAndTools() throws Exception {
        // ${'$'} writes a literal dollar sign, so tpl holds the unevaluated text "${who} of
        // ${pom.id}" until antx:eval expands it; without var, eval writes its result into the
        // output, here between brackets.
        File dir = project("jeez", "<project default='all' xmlns:j='jelly:core' xmlns:define='jelly:define'"
                + " xmlns:antx='jelly:antx'>"
                + "<tag name='shout'><echo>shouting</echo><define:invokeBody/></tag>"
                + "<target name='t1' depends='t0'><echo>target one</echo></target>"
                + "<target name='t0'><echo>target zero</echo></target>"
                + "<preGoal name='t1'><echo>before t1</echo></preGoal>"
                + "<postGoal name='t1'><echo>after t1</echo></postGoal>"
                + "<goal name='once'><echo>once ran</echo></goal>"
                + "<goal name='noeval'><antx:eval/></goal><goal name='prof'><echo>prof who=${who}</echo></goal>"
                + "<goal name='all'><attainGoal name='t1'/>"
                + "<setRequiresAction name='once' requiresAction='false'/><attainGoal name='once'/>"
                + "<attainGoal name='once' profile='dev'/>"
                + "<attainGoal name='prof' profile='dev'/><echo>back who=${who}</echo>"
                + "<shout><echo>inside shout</echo></shout>"
                + "<j:set var='tpl'>${'$'}{who} of ${'$'}{pom.id}</j:set>"
                + "<antx:eval value='${tpl}' var='r'/><echo>eval=${r}</echo>[<antx:eval value='${tpl}'/>]"
                + "<antx:eval value='${tmpl}' var='p'/><echo>property=${p}</echo>"
                + "<exec executable='echo'><arg value='x'/><arg line='a b'/></exec>"
                + "<echo>tools ${stringUtil.isEmpty('')} ${fileUtil != null}</echo>"
                + "<copy todir='out'><fileset dir='.'><include name='*.xml'/></fileset></copy>"
                + "</goal></project>");

        // Overwrites the descriptor written by project() to add the property who=default, the
        // property tmpl whose value is a template, and a dev profile that sets who=dev.
        write(new File(dir, "project.xml"), "<project id='test/jeez'><build><property name='who' value='default'/>"
                + "<property name='tmpl' value=\"${'$'}{pom.id}-x\"/>"
                + "<profile name='dev'><property name='who' value='dev'/></profile></build></project>");

        AntxRun r = run(dir);

        assertEquals(r.out, 0, r.code);
        // Traced: t1 depends on t0, so target zero comes first; the pre- and post-goal wrap t1;
        // under profile dev, prof prints its header with the profile list and who=dev, and who is
        // default again afterwards; tmpl evaluates to the pom id with "-x"; exec joins the arg
        // value x with the arg line split into a and b.
        assertOrder(r.out, "target zero", "before t1", "target one", "after t1", "once ran",
                "prof [dev, *]:", "prof who=dev", "back who=default", "shouting", "inside shout",
                "eval=default of test/jeez", "[default of test/jeez]", "property=test/jeez-x", "[exec] x a b",
                "tools true true");
        // Equal first and last positions mean "once ran" appears exactly once, although the goal
        // is attained twice.
        assertEquals(r.out.indexOf("once ran"), r.out.lastIndexOf("once ran"));
        assertTrue(new File(dir, "out/project.xml").isFile());

        // antx:eval without a value attribute fails the goal, which gives exit code 30.
        r = run(dir, "noeval");
        assertEquals(r.out, 30, r.code);
        assertTrue(r.out, r.out.contains("You must define an attribute called 'value'"));
    }

    @Test
    public void antOutputInEmacsAndDebugMode() throws Exception {
        File dir = project("modes", "<project default='m'><goal name='m'>"
                + "<echo>line</echo><echo level='verbose'>quiet</echo></goal></project>");

        AntxRun r = run(dir);

        // Normal mode prefixes each line with the task name in brackets and hides verbose-level
        // messages.
        assertTrue(r.out, r.out.contains("     [echo] line"));
        assertFalse(r.out.contains("quiet"));
        // -E drops the bracketed task prefix so each message starts a line, and -d lets the
        // verbose echo through.
        r = run(dir, "-E", "-d");
        assertTrue(r.out, r.out.contains("\nline") && r.out.contains("\nquiet"));
        assertFalse(r.out.contains("[echo]"));
    }
}
