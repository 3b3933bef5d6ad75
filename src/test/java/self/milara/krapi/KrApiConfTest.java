package self.milara.krapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import self.milara.examapp.Screens;

/**
 * KrApiConf reading a rule's XML.
 */
@RunWith(RobolectricTestRunner.class)
public class KrApiConfTest {

    /** Every tag of a rule is read, lists split on commas, and a later rule overrides the choicer. */
    @Test
    public void setRuleReadsEveryTagOfTheRule() {
        KrApiConf conf = new KrApiConf(Screens.start());
        conf.setRule("integral.definite");
        assertEquals("integral.definite", conf.getBasePod());
        assertTrue(conf.withChoicer());
        assertArrayEquals(new String[] {"integral.definite", "funcgraphs.xy"}, conf.getAvailPods());
        assertArrayEquals(new String[] {"function", "x", "bottom", "top"}, conf.getFields());
        assertEquals("function", conf.getExampleField());
        // The last tag keeps its name after its end tag: no text may follow it.
        assertEquals("integral", conf.getShortName());

        conf.setRule("equation.many");
        assertFalse(conf.withChoicer());
        assertArrayEquals(new String[] {"equation.many"}, conf.getAvailPods());
        assertEquals("manyequations", conf.getShortName());
    }
}
