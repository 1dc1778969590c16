package com.talverio.util;

import com.talverio.adapter.PublishGroupAdapter.PublishGroupItem;
import com.talverio.adapter.TeacherUnitAdapter.UnitItem;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.bean.JsonQuestionType;
import com.talverio.bean.JsonTeacherFilterUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for building unit/student display lists and selection logic.
 */
public class SelectionHelper {

    // -- Unit list processing --

    /**
     * Build a flat unit display list from JsonTeacherFilterUnit data.
     * Top-level units are visible root items (type -1); their children
     * follow them as hidden items whose type is the parent unit's id.
     */
    public static List<UnitItem> buildUnitList(JsonTeacherFilterUnit teacherFilterUnit) {
        List<UnitItem> dataAll = new ArrayList<>();
        if (teacherFilterUnit == null || teacherFilterUnit.getUnitInfo() == null
                || teacherFilterUnit.getUnitInfo().getUnits() == null
                || teacherFilterUnit.getUnitInfo().getUnits().isEmpty()) {
            return dataAll;
        }
        for (int i = 0; i < teacherFilterUnit.getUnitInfo().getUnits().size(); i++) {
            JsonTeacherFilterUnit.Unit unit = teacherFilterUnit.getUnitInfo().getUnits().get(i);
            // A null child list and an empty one both make a leaf.
            boolean hasChildren = unit.getChildren() != null && !unit.getChildren().isEmpty();
            UnitItem unitItem = new UnitItem(unit.getId(), unit.getName(),
                    unit.getSelected(), hasChildren);
            unitItem.setChecked(false);
            unitItem.setVisible(true);
            // Type -1 marks a root, and children store their parent's id as type, so a unit with
            // id -1 would read as a root.
            unitItem.setType(-1);
            dataAll.add(unitItem);
            if (hasChildren) {
                for (int j = 0; j < unit.getChildren().size(); j++) {
                    JsonTeacherFilterUnit.Children child = unit.getChildren().get(j);
                    UnitItem childItem = new UnitItem(child.getId(), child.getName(),
                            child.getSelected(), false);
                    childItem.setChecked(false);
                    // Children start hidden, so the first layout pass sees only roots.
                    childItem.setVisible(false);
                    childItem.setType(unit.getId());
                    dataAll.add(childItem);
                }
            }
        }
        // Styles depend on visibility and must be recomputed after any item is shown or hidden.
        normalizeUnitStates(dataAll);
        return dataAll;
    }

    /**
     * Recompute the layout style of all items: roots get 2, other items 0.
     * The last visible item before each root, and the last visible item of the
     * list, get 1 if it is a root and 3 otherwise.
     */
    public static void normalizeUnitStates(List<UnitItem> dataAll) {
        if (dataAll == null || dataAll.isEmpty()) {
            return;
        }
        // visibleIndex stays 0, so the final pass never reaches index 0. Example: roots A and B
        // with hidden children end as A = 1, B = 1, children 0.
        int visibleIndex = 0;
        int sumSize = dataAll.size();
        for (int i = 0; i < sumSize; i++) {
            UnitItem tempItem = dataAll.get(i);
            if (-1 == tempItem.getType()) {
                tempItem.setLayoutStyle(2);
                // Walks back over hidden items to the nearest visible one before this root.
                for (int j = i - 1; j >= 0; j--) {
                    UnitItem lastItem = dataAll.get(j);
                    if (lastItem.isVisible()) {
                        if (-1 == lastItem.getType()) {
                            lastItem.setLayoutStyle(1);
                        } else {
                            lastItem.setLayoutStyle(3);
                        }
                        break;
                    }
                }
            } else {
                tempItem.setLayoutStyle(0);
            }
        }
        // Marks the last visible item; a list whose only visible item is at index 0 keeps that
        // item's earlier style.
        for (int i = sumSize - 1; i > visibleIndex; i--) {
            UnitItem tempItem = dataAll.get(i);
            if (!tempItem.isVisible()) {
                continue;
            } else {
                if (-1 == tempItem.getType()) {
                    tempItem.setLayoutStyle(1);
                } else {
                    tempItem.setLayoutStyle(3);
                }
                break;
            }
        }
    }

    /**
     * Set the selection of the items that follow the item with the given id,
     * up to the next root item.
     *
     * @param dataAll    the flat unit list
     * @param position   id of the item whose following items are updated
     * @param isSelected new selection state
     */
    public static void updateUnitSelection(List<UnitItem> dataAll, int position, boolean isSelected) {
        if (dataAll == null || dataAll.isEmpty()) {
            return;
        }
        // position is matched against item ids, not list indexes. Items after the match change up
        // to the next root, or to the end of the list if no root follows.
        boolean isEntry = false;
        for (UnitItem item : dataAll) {
            if (item.getId() == position) {
                isEntry = true;
                continue;
            }
            if (isEntry) {
                if (isRootType(item.getType())) {
                    return;
                }
                item.setSelected(isSelected);
            }
        }
    }

    /**
     * Whether the given type marks a root item.
     */
    public static boolean isRootType(int type) {
        return -1 == type;
    }

    // -- Student list processing --

    /**
     * Build a flattened student/team display list from Classes data.
     * Each team becomes a root item (index -1) and its students follow.
     */
    public static List<PublishGroupItem> buildStudentList(JsonPublishClassStudent.Classes classes) {
        List<PublishGroupItem> dataAll = new ArrayList<>();
        if (classes == null || classes.getTeams() == null || classes.getTeams().isEmpty()) {
            return dataAll;
        }
        for (int i = 0; i < classes.getTeams().size(); i++) {
            JsonPublishClassStudent.Teams team = classes.getTeams().get(i);
            PublishGroupItem teamItem = new PublishGroupItem(team.getId(), team.getName(),
                    "", team.getIs_selected());
            // Teams start checked and students unchecked; all start selected so the level pass
            // counts them.
            teamItem.setChecked(true);
            teamItem.setSelected(true);
            // Index -1 marks a team; students carry their team's id, the same rule isRootType
            // applies to units.
            teamItem.setIndex(-1);
            dataAll.add(teamItem);

            if (team.getStudents() != null && !team.getStudents().isEmpty()) {
                for (int j = 0; j < team.getStudents().size(); j++) {
                    JsonPublishClassStudent.Students student = team.getStudents().get(j);
                    PublishGroupItem studentItem = new PublishGroupItem(student.getId(),
                            student.getName(), student.getAvatar(), student.getIs_selected());
                    studentItem.setChecked(false);
                    studentItem.setSelected(true);
                    studentItem.setIndex(team.getId());
                    dataAll.add(studentItem);
                }
            }
        }
        normalizeStudentStates(dataAll);
        return dataAll;
    }

    /**
     * Recompute layout levels for all selected items: the first item gets 2,
     * the others 0, the last selected item 3, and a single selected item
     * makes the first item 1.
     */
    public static void normalizeStudentStates(List<PublishGroupItem> dataAll) {
        // The list must be non-empty, as get(visibleIndex) is always called. With nothing
        // selected, item 0 still gets level 3.
        int visibleIndex = 0;
        int visibleCount = 0;
        int sumSize = dataAll.size();
        for (int i = 0; i < sumSize; i++) {
            PublishGroupItem tempItem = dataAll.get(i);
            if (tempItem.isSelected()) {
                visibleCount++;
                // Only index 0 can get level 2, and only when it is selected.
                if (i == 0) {
                    tempItem.setLevel(2);
                } else {
                    tempItem.setLevel(0);
                }
                visibleIndex = i;
            }
        }
        dataAll.get(visibleIndex).setLevel(3);
        // With one selected item, item 0 gets level 1, written after the 3.
        if (visibleCount == 1) {
            dataAll.get(0).setLevel(1);
        }
    }

    /**
     * Set the selection of the items that follow the item with the given id,
     * up to the next team item.
     * Works on the flattened dataAll list.
     */
    public static void updateStudentSelection(List<PublishGroupItem> dataAll, int position, boolean isSelected) {
        if (dataAll == null || dataAll.isEmpty()) {
            return;
        }
        boolean isEntry = false;
        for (PublishGroupItem student : dataAll) {
            if (student.getId() == position) {
                isEntry = true;
                continue;
            }
            if (isEntry) {
                if (isRootType(student.getIndex())) {
                    return;
                }
                // Changes is_selected, not the selected flag read by normalizeStudentStates.
                student.setIs_selected(isSelected);
            }
        }
    }

    /**
     * Set all student items in the flat list to the given selection state.
     */
    public static void setAllSelected(List<PublishGroupItem> dataAll, boolean selected) {
        if (dataAll == null || dataAll.isEmpty()) {
            return;
        }
        for (PublishGroupItem student : dataAll) {
            // Team items are set as well as students.
            student.setIs_selected(selected);
        }
    }

    // -- Publish student selection (working directly on Classes tree) --

    /**
     * Set all teams and their students to the given selection state.
     * Works on the Classes tree directly.
     */
    public static void setAllClassSelected(JsonPublishClassStudent.Classes classes, boolean selected) {
        if (classes == null || classes.getTeams() == null || classes.getTeams().isEmpty()) {
            return;
        }
        for (JsonPublishClassStudent.Teams team : classes.getTeams()) {
            team.setIs_selected(selected);
            if (team.getStudents() != null && !team.getStudents().isEmpty()) {
                for (JsonPublishClassStudent.Students student : team.getStudents()) {
                    student.setIs_selected(selected);
                }
            }
        }
    }

    /**
     * Set selection for a team (and all its students) or a single student by ID.
     * Works on the Classes tree directly.
     *
     * @param classes    the tree data
     * @param position   team id or student id
     * @param isSelected new selection state
     */
    public static void setSelectionById(JsonPublishClassStudent.Classes classes, int position, boolean isSelected) {
        if (classes == null || classes.getTeams() == null || classes.getTeams().isEmpty()) {
            return;
        }
        // Teams and their students are searched in list order and the first matching id wins; a
        // team match stops before its own students are checked.
        for (JsonPublishClassStudent.Teams teams : classes.getTeams()) {
            // Team-level toggle: position matches team id
            if (teams.getId() == position) {
                teams.setIs_selected(isSelected);
                if (teams.getStudents() != null && !teams.getStudents().isEmpty()) {
                    for (JsonPublishClassStudent.Students student : teams.getStudents()) {
                        student.setIs_selected(isSelected);
                    }
                }
                // Both this break and the return below end the whole search after one match.
                break;
            }
            // Student-level toggle: position matches student id
            if (teams.getStudents() != null && !teams.getStudents().isEmpty()) {
                for (JsonPublishClassStudent.Students student : teams.getStudents()) {
                    if (student.getId() == position) {
                        student.setIs_selected(isSelected);
                        return;
                    }
                }
            }
        }
    }

    // -- Question type flattening --

    /**
     * Flatten the question type tree into a flat list of children.
     * Extracts all children from all types.
     */
    public static ArrayList<JsonQuestionType.Children> flattenQuestionTypes(JsonQuestionType.QuestionTypeInfo dataBean) {
        ArrayList<JsonQuestionType.Children> result = new ArrayList<>();
        if (dataBean == null || dataBean.getTypes() == null || dataBean.getTypes().isEmpty()) {
            return result;
        }
        // Order is kept and types without children add nothing; the same child objects are
        // returned, not copies.
        for (JsonQuestionType.Types hostData : dataBean.getTypes()) {
            if (hostData.getChildren() != null && !hostData.getChildren().isEmpty()) {
                for (JsonQuestionType.Children questionType : hostData.getChildren()) {
                    result.add(questionType);
                }
            }
        }
        return result;
    }

}
