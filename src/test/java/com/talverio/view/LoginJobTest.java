package com.talverio.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talverio.JobTest;
import com.talverio.R;

import org.junit.Test;

public class LoginJobTest extends JobTest {
    @Test
    public void teacherLogsInToTheirClasses() {
        MainActivity main = login(TEACHER, PASSWORD);
        waitFor("the teacher's classes", () -> main.findViewById(R.id.correcting_listview) != null
                && ((android.widget.ListView) main.findViewById(R.id.correcting_listview)).getCount() > 0);
        assertTrue(main.findViewById(R.id.main_correcting_layout).isShown());
        assertFalse(main.findViewById(R.id.main_home_layout).isShown());
    }
}
