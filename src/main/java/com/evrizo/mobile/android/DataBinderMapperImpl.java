/*
 * Maps layout resource ids to the data binding classes that wrap inflated views of those layouts.
 * A static SparseIntArray turns each R.layout id into a local id from 1 to 34. getDataBinder uses
 * that local id to pick a switch case, checks that the view's tag names the same layout, and
 * builds the matching binding. getLayoutId goes the other way, from a tag to a layout id, and
 * collectDependencies lists one library mapper alongside this one. Adding a layout needs a
 * constant, a put in the static block and a switch case, all kept in step.
 */
package com.evrizo.mobile.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import app.databinding.AgentSelectBinding;
import app.databinding.AgentItemBinding;
import app.databinding.CallDiversionItemBindingImpl;
import app.databinding.RecordingItemBinding;
import app.databinding.CallHistoryItemBinding;
import app.databinding.ContactItemBinding;
import app.databinding.PermissionItemBinding;
import app.databinding.EventBinding;
import app.databinding.CtiBinding;
import app.databinding.EventHeaderBinding;
import app.databinding.EventItemBinding;
import app.databinding.EventEditBindingImpl;
import app.databinding.FragmentEntryChipsBinding;
import app.databinding.ModalsBottomBarBinding;
import app.databinding.ParticipantListItemBinding;
import app.databinding.FooterItemBinding;
import app.databinding.UserActivityDataBindingBinding;
import app.databinding.VoipActionbarBinding;
import app.databinding.VoipCallRowBinding;
import app.databinding.VoipConfCallRowBinding;
import app.databinding.VoipCallBindingImpl;
import app.databinding.VoipConfHeaderListItem2Binding;
import app.databinding.CallControlsBindingImpl;
import app.databinding.VoipDialpadBinding;
import app.databinding.VoipBinding;
import app.databinding.VoipSearchBinding;
import app.databinding.VoipSecondCallRowBinding;

import bindings.EventDetailsBinding;
import databinding.ActivityGettingStartedBinding;
import databinding.ContactItemBinding2;
import databinding.DialerBinding;
import databinding.GettingStartedPasswordLoginBinding;
import databinding.MeetingRecurrenceLayoutBinding;

/**
 * Layouts not registered here produce null from getDataBinder and 0 from getLayoutId.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local ids run from 1 to 34 with no gaps. 0 is left unused because SparseIntArray.get returns
     * 0 for a missing key, and getDataBinder reads 0 as "not one of these layouts".
     */
    private static final int LAYOUT_AGENTSELECTDIALOG = 1;
    private static final int LAYOUT_AGENTSELECTITEM = 2;
    private static final int LAYOUT_CALLDIVERSIONITEM = 3;
    private static final int LAYOUT_CALLRECORDINGITEM = 4;
    private static final int LAYOUT_COMHISTLISTITEM = 5;
    private static final int LAYOUT_CONTACTSLISTITEMRX2 = 6;
    private static final int LAYOUT_CONTACTSLISTPERMISSIONITEM = 7;
    private static final int LAYOUT_CREATEEVENTFRAGMENT = 8;
    /**
     * The numbers only need to be distinct and positive, since each one is used as a switch label
     * and as a lookup value.
     */
    private static final int LAYOUT_CTICALLRECORDINGITEM = 9;
    private static final int LAYOUT_EVENTDETAILSFRAGMENT = 10;
    private static final int LAYOUT_EVENTITEMHEADER = 11;
    private static final int LAYOUT_EVENTITEMVIEW = 12;
    private static final int LAYOUT_FRAGMENTENTRYCHIPS = 13;
    private static final int LAYOUT_MEETNOWEVENTFRAGMENT = 14;
    private static final int LAYOUT_MEETINGRECURRENCELAYOUT = 15;
    private static final int LAYOUT_MODALSBOTTOMBAR = 16;
    private static final int LAYOUT_PARTICIPANTLISTITEM = 17;
    private static final int LAYOUT_PICKCONTACTLISTITEM = 18;
    private static final int LAYOUT_ROUNDEDLISTFOOTER = 19;
    private static final int LAYOUT_USERACTIVITYDATABINDING = 20;
    private static final int LAYOUT_VOIPACTIONBAR = 21;
    private static final int LAYOUT_VOIPCALLROW = 22;
    private static final int LAYOUT_VOIPCONFCALLROW = 23;
    private static final int LAYOUT_VOIPCONFHEADERLISTITEM = 24;
    private static final int LAYOUT_VOIPCONFHEADERLISTITEM2 = 25;
    private static final int LAYOUT_VOIPCONTROL = 26;
    private static final int LAYOUT_VOIPDIALER = 27;
    private static final int LAYOUT_VOIPDIALPAD = 28;
    private static final int LAYOUT_VOIPINCALL = 29;
    private static final int LAYOUT_VOIPSEARCH = 30;
    private static final int LAYOUT_VOIPSEARCHROW = 31;
    private static final int LAYOUT_VOIPSECONDCALLROW = 32;
    /**
     * These two come after the others; a new layout would take the next free number, 35.
     */
    private static final int LAYOUT_ACTIVITYGETTINGSTARTED = 33;
    private static final int LAYOUT_GETTINGSTARTEDPASSWORDLOGIN = 34;

    /**
     * The initial capacity matches the 34 entries below. More entries still work, but the array
     * then grows.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(34);

    static {
        // Keys are R.layout ids and values are the local ids above. SparseIntArray keeps its keys
        // sorted, so the order of these puts changes neither the lookups nor the order in which
        // keyAt walks them in getLayoutId.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agent_select_dialog, LAYOUT_AGENTSELECTDIALOG);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agent_select_item, LAYOUT_AGENTSELECTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.call_diversion_item, LAYOUT_CALLDIVERSIONITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.call_recording_item, LAYOUT_CALLRECORDINGITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.comhist_list_item, LAYOUT_COMHISTLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.contacts_list_item_rx2, LAYOUT_CONTACTSLISTITEMRX2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.contacts_list_permission_item, LAYOUT_CONTACTSLISTPERMISSIONITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.create_event_fragment, LAYOUT_CREATEEVENTFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cti_call_recording_item, LAYOUT_CTICALLRECORDINGITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_details_fragment, LAYOUT_EVENTDETAILSFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_item_header, LAYOUT_EVENTITEMHEADER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.event_item_view, LAYOUT_EVENTITEMVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_entry_chips, LAYOUT_FRAGMENTENTRYCHIPS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meet_now_event_fragment, LAYOUT_MEETNOWEVENTFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.meeting_recurrence_layout, LAYOUT_MEETINGRECURRENCELAYOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.modals_bottom_bar, LAYOUT_MODALSBOTTOMBAR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.participant_list_item, LAYOUT_PARTICIPANTLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pick_contact_list_item, LAYOUT_PICKCONTACTLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.rounded_list_footer, LAYOUT_ROUNDEDLISTFOOTER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.user_activity_data_binding, LAYOUT_USERACTIVITYDATABINDING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_actionbar, LAYOUT_VOIPACTIONBAR);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_call_row, LAYOUT_VOIPCALLROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_conf_call_row, LAYOUT_VOIPCONFCALLROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_conf_header_list_item, LAYOUT_VOIPCONFHEADERLISTITEM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_conf_header_list_item_2, LAYOUT_VOIPCONFHEADERLISTITEM2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_control, LAYOUT_VOIPCONTROL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_dialer, LAYOUT_VOIPDIALER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_dialpad, LAYOUT_VOIPDIALPAD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_incall, LAYOUT_VOIPINCALL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_search, LAYOUT_VOIPSEARCH);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_search_row, LAYOUT_VOIPSEARCHROW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voip_second_call_row, LAYOUT_VOIPSECONDCALLROW);
        // Each layout id is put once. A second put with the same key would replace the local id
        // rather than add an entry, leaving one switch case unreachable.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_getting_started, LAYOUT_ACTIVITYGETTINGSTARTED);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.getting_started_password_login, LAYOUT_GETTINGSTARTEDPASSWORDLOGIN);
    }

    /**
     * The layout whose root view carries the tag ("layout/<layout name>_0"); 0 for a tag of no layout here.
     */
    @Override
    public int getLayoutId(String tag) {
        // Walks every entry in ascending layout-id order and rebuilds the tag for each, so one
        // call costs up to 34 resource-name lookups; the first match wins.
        for (int i = 0; i < INTERNAL_LAYOUT_ID_LOOKUP.size(); i++) {
            int layoutId = INTERNAL_LAYOUT_ID_LOOKUP.keyAt(i);
            // The entry name is the layout file's name without its extension, read through the
            // application singleton's Resources. For example, R.layout.voip_dialpad gives
            // "layout/voip_dialpad_0". A null tag never matches, because equals(null) is false.
            if (("layout/" + EvrizoApplication.getInstance().getResources().getResourceEntryName(layoutId) + "_0").equals(tag)) {
                return layoutId;
            }
        }
        // 0 is never a valid resource id, so it serves as the "no layout" result.
        return 0;
    }

    /**
     * The bindings here take their variables through their own setters, so no variable id has a name.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // A new list with capacity 1 is built on every call.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The data binding library's base adapters mapper is the only dependency listed, and a new
        // instance is created on each call.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An unregistered layoutId gives 0 and falls through to the null return without touching
        // the view.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // The tag is read only for registered layouts. A view of an unknown layout with no tag
            // therefore returns null rather than throwing, while an untagged view of a registered
            // layout throws.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Every local id from 1 to 34 has a case, so for a registered layout each path either
            // returns a binding or throws. Each case accepts only the exact string
            // "layout/<name>_0". Any other tag throws IllegalArgumentException naming the layout
            // and the received tag, including one with another folder prefix or suffix.
            switch(localizedLayoutId) {
                case  LAYOUT_AGENTSELECTDIALOG: {
                    // For example, R.layout.agent_select_dialog maps to local id 1, so a view
                    // tagged "layout/agent_select_dialog_0" yields an AgentSelectBinding built on
                    // that view.
                    if ("layout/agent_select_dialog_0".equals(tag)) {
                        return new AgentSelectBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for agent_select_dialog is invalid. Received: " + tag);
                }
                case  LAYOUT_AGENTSELECTITEM: {
                    if ("layout/agent_select_item_0".equals(tag)) {
                        return new AgentItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for agent_select_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CALLDIVERSIONITEM: {
                    if ("layout/call_diversion_item_0".equals(tag)) {
                        return new CallDiversionItemBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for call_diversion_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CALLRECORDINGITEM: {
                    // call_recording_item builds RecordingItemBinding, while
                    // cti_call_recording_item below builds CtiBinding; the two recording layouts
                    // use separate classes.
                    if ("layout/call_recording_item_0".equals(tag)) {
                        return new RecordingItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for call_recording_item is invalid. Received: " + tag);
                }
                case  LAYOUT_COMHISTLISTITEM: {
                    if ("layout/comhist_list_item_0".equals(tag)) {
                        return new CallHistoryItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for comhist_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CONTACTSLISTITEMRX2: {
                    if ("layout/contacts_list_item_rx2_0".equals(tag)) {
                        // This is the imported app.databinding ContactItemBinding; the pick
                        // contact layout further down uses another class with the same simple
                        // name.
                        return new ContactItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for contacts_list_item_rx2 is invalid. Received: " + tag);
                }
                case  LAYOUT_CONTACTSLISTPERMISSIONITEM: {
                    if ("layout/contacts_list_permission_item_0".equals(tag)) {
                        return new PermissionItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for contacts_list_permission_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CREATEEVENTFRAGMENT: {
                    if ("layout/create_event_fragment_0".equals(tag)) {
                        return new EventBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for create_event_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_CTICALLRECORDINGITEM: {
                    if ("layout/cti_call_recording_item_0".equals(tag)) {
                        return new CtiBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for cti_call_recording_item is invalid. Received: " + tag);
                }
                case  LAYOUT_EVENTDETAILSFRAGMENT: {
                    if ("layout/event_details_fragment_0".equals(tag)) {
                        return new EventDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for event_details_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_EVENTITEMHEADER: {
                    if ("layout/event_item_header_0".equals(tag)) {
                        return new EventHeaderBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for event_item_header is invalid. Received: " + tag);
                }
                case  LAYOUT_EVENTITEMVIEW: {
                    if ("layout/event_item_view_0".equals(tag)) {
                        return new EventItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for event_item_view is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTENTRYCHIPS: {
                    if ("layout/fragment_entry_chips_0".equals(tag)) {
                        return new FragmentEntryChipsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_entry_chips is invalid. Received: " + tag);
                }
                case  LAYOUT_MEETNOWEVENTFRAGMENT: {
                    if ("layout/meet_now_event_fragment_0".equals(tag)) {
                        // meet_now_event_fragment is wrapped by EventEditBindingImpl, while
                        // create_event_fragment above uses EventBinding, so the two event layouts
                        // get different binding classes.
                        return new EventEditBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for meet_now_event_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_MEETINGRECURRENCELAYOUT: {
                    if ("layout/meeting_recurrence_layout_0".equals(tag)) {
                        return new MeetingRecurrenceLayoutBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for meeting_recurrence_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_MODALSBOTTOMBAR: {
                    if ("layout/modals_bottom_bar_0".equals(tag)) {
                        return new ModalsBottomBarBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for modals_bottom_bar is invalid. Received: " + tag);
                }
                case  LAYOUT_PARTICIPANTLISTITEM: {
                    if ("layout/participant_list_item_0".equals(tag)) {
                        return new ParticipantListItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for participant_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_PICKCONTACTLISTITEM: {
                    if ("layout/pick_contact_list_item_0".equals(tag)) {
                        // Fully qualified because the simple name ContactItemBinding already
                        // refers to app.databinding for contacts_list_item_rx2. Dropping the
                        // package would still compile but would build that other class for this
                        // layout.
                        return new databinding.ContactItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for pick_contact_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_ROUNDEDLISTFOOTER: {
                    if ("layout/rounded_list_footer_0".equals(tag)) {
                        return new FooterItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for rounded_list_footer is invalid. Received: " + tag);
                }
                case  LAYOUT_USERACTIVITYDATABINDING: {
                    // The layout name already ends in "_binding", yet the tag only appends "_0":
                    // "layout/user_activity_data_binding_0".
                    if ("layout/user_activity_data_binding_0".equals(tag)) {
                        return new UserActivityDataBindingBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for user_activity_data_binding is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPACTIONBAR: {
                    if ("layout/voip_actionbar_0".equals(tag)) {
                        return new VoipActionbarBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_actionbar is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPCALLROW: {
                    if ("layout/voip_call_row_0".equals(tag)) {
                        return new VoipCallRowBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_call_row is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPCONFCALLROW: {
                    if ("layout/voip_conf_call_row_0".equals(tag)) {
                        return new VoipConfCallRowBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_conf_call_row is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPCONFHEADERLISTITEM: {
                    if ("layout/voip_conf_header_list_item_0".equals(tag)) {
                        // The first conference header layout is wrapped by VoipCallBindingImpl,
                        // while the "_2" header below has its own binding class. The "_2" layout's
                        // tag is "layout/voip_conf_header_list_item_2_0", so the two tags never
                        // match each other.
                        return new VoipCallBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_conf_header_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPCONFHEADERLISTITEM2: {
                    if ("layout/voip_conf_header_list_item_2_0".equals(tag)) {
                        return new VoipConfHeaderListItem2Binding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_conf_header_list_item_2 is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPCONTROL: {
                    if ("layout/voip_control_0".equals(tag)) {
                        return new CallControlsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_control is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPDIALER: {
                    if ("layout/voip_dialer_0".equals(tag)) {
                        // voip_dialer builds DialerBinding from the databinding package, while
                        // voip_dialpad below builds VoipDialpadBinding from app.databinding.
                        return new DialerBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_dialer is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPDIALPAD: {
                    if ("layout/voip_dialpad_0".equals(tag)) {
                        return new VoipDialpadBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_dialpad is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPINCALL: {
                    if ("layout/voip_incall_0".equals(tag)) {
                        return new VoipBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_incall is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPSEARCH: {
                    if ("layout/voip_search_0".equals(tag)) {
                        return new VoipSearchBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_search is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPSEARCHROW: {
                    if ("layout/voip_search_row_0".equals(tag)) {
                        // The search row layout is wrapped by ContactItemBinding2 from the
                        // databinding package, not by either ContactItemBinding.
                        return new ContactItemBinding2(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_search_row is invalid. Received: " + tag);
                }
                case  LAYOUT_VOIPSECONDCALLROW: {
                    if ("layout/voip_second_call_row_0".equals(tag)) {
                        return new VoipSecondCallRowBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for voip_second_call_row is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYGETTINGSTARTED: {
                    if ("layout/activity_getting_started_0".equals(tag)) {
                        // Both getting-started layouts build classes from the databinding package.
                        return new ActivityGettingStartedBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_getting_started is invalid. Received: " + tag);
                }
                case  LAYOUT_GETTINGSTARTEDPASSWORDLOGIN: {
                    if ("layout/getting_started_password_login_0".equals(tag)) {
                        return new GettingStartedPasswordLoginBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for getting_started_password_login is invalid. Received: " + tag);
                }
            }
        }
        // Reached only when layoutId is not in the lookup.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before the lookup.
        if(views == null || views.length == 0) {
            return null;

        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked, and only when the layout is registered.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        // Every call that does not throw returns null.
        return null;
    }

}
