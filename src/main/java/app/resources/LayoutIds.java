/*
 * Maps layout names to fixed int IDs from 2131492864 upward, mixing inline compile-time constants,
 * which javac copies into reading classes, with blank finals that the static block assigns when
 * the class is first initialised. The names up to abc_tooltip form one unbroken run, 2131492864 to
 * 2131492891; the rest sit at scattered higher values.
 */
package app.resources;

public final class LayoutIds {
  /**
   * Blank final set to 2131492864, the lowest layout ID, in the static block; as a non-constant it
   * is read from this class at run time rather than inlined.
   */
  public static final int abc_action_bar_title_item;

  public static final int abc_action_bar_up_container = 2131492865;

  public static final int abc_action_menu_item_layout;

  public static final int abc_action_menu_layout;

  public static final int abc_action_mode_bar = 2131492868;

  public static final int abc_action_mode_close_item_material;

  public static final int abc_activity_chooser_view = 2131492870;

  public static final int abc_activity_chooser_view_list_item = 2131492871;

  public static final int abc_alert_dialog_button_bar_material = 2131492872;

  public static final int abc_alert_dialog_material = 2131492873;

  public static final int abc_alert_dialog_title_material = 2131492874;

  public static final int abc_cascading_menu_item_layout;

  public static final int abc_dialog_title_material;

  public static final int abc_expanded_menu_layout;

  public static final int abc_list_menu_item_checkbox;

  public static final int abc_list_menu_item_icon;

  public static final int abc_list_menu_item_layout;

  public static final int abc_list_menu_item_radio;

  public static final int abc_popup_menu_header_item_layout;

  public static final int abc_popup_menu_item_layout;

  public static final int abc_screen_content_include = 2131492884;

  public static final int abc_screen_simple;

  public static final int abc_screen_simple_overlay_action_mode;

  public static final int abc_screen_toolbar;

  public static final int abc_search_dropdown_item_icons_2line;

  public static final int abc_search_view;

  public static final int abc_select_dialog_material = 2131492890;

  public static final int abc_tooltip;

  /**
   * custom_dialog jumps to 2131492917 after abc_tooltip's 2131492891, and the notification layouts
   * resume at 2131493005, so the IDs keep name order but not adjacency.
   */
  public static final int custom_dialog = 2131492917;

  public static final int notification_action = 2131493005;

  public static final int notification_action_tombstone = 2131493006;

  public static final int notification_template_custom_big = 2131493007;

  public static final int notification_template_icon_group = 2131493008;

  public static final int notification_template_part_chronometer = 2131493009;

  public static final int notification_template_part_time = 2131493010;

  public static final int select_dialog_item_material = 2131493029;

  public static final int select_dialog_multichoice_material = 2131493030;

  public static final int select_dialog_singlechoice_material = 2131493031;

  /**
   * Declared last and, at 2131493032, the highest layout ID, one above
   * select_dialog_singlechoice_material.
   */
  public static final int support_simple_spinner_dropdown_item;
  static {
    // Each blank final in the class gets its one required assignment here; a missing or repeated
    // one is a compile error.
    abc_action_bar_title_item = 2131492864;
    abc_action_menu_item_layout = 2131492866;
    abc_action_menu_layout = 2131492867;
    abc_action_mode_close_item_material = 2131492869;
    abc_cascading_menu_item_layout = 2131492875;
    abc_dialog_title_material = 2131492876;
    abc_expanded_menu_layout = 2131492877;
    abc_list_menu_item_checkbox = 2131492878;
    abc_list_menu_item_icon = 2131492879;
    abc_list_menu_item_layout = 2131492880;
    abc_list_menu_item_radio = 2131492881;
    abc_popup_menu_header_item_layout = 2131492882;
    abc_popup_menu_item_layout = 2131492883;
    abc_screen_simple = 2131492885;
    abc_screen_simple_overlay_action_mode = 2131492886;
    abc_screen_toolbar = 2131492887;
    abc_search_dropdown_item_icons_2line = 2131492888;
    abc_search_view = 2131492889;
    abc_tooltip = 2131492891;
    support_simple_spinner_dropdown_item = 2131493032;
  }
}
