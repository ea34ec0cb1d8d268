/*
 * Shows an arrival rating screen: five star buttons, a wrapping list of selectable reasons fetched
 * from the server, and a comment box, all posted as feedback for the point given in the arguments.
 * The reasons live in one JSON array that the fragment owns and the inner adapter reads directly.
 * Each item gets a "checked" flag that taps toggle and sendFeedback collects by id. onCreateView
 * attaches the adapter while the array is still empty, onActivityCreated wires the buttons and
 * starts the fetch, and the reply swaps in the new array and refreshes the list. After a
 * successful send the screen pops back to the search or navigate entry.
 */
package com.zalmefen.tuaround

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.zalmefen.tuaround.data.ApiHandler
import com.zalmefen.tuaround.data.NavigationHandler
import com.xiaofeng.flowlayoutmanager.Alignment
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager
import org.json.JSONArray
import org.json.JSONObject

class FeedbackFragment : Fragment() {

    /**
     * Star count from 1 to 5, set by rateListener. It stays 0 if no star is tapped, and that 0 is
     * sent as it is.
     */
    private var rate:Int = 0

    /**
     * Shared with FeedbackAdapter: getItemCount and binding read it, and item taps change its
     * objects in place. getFeedbackReasons replaces it whole.
     */
    private var feedbacks:JSONArray = JSONArray()

    /**
     * Stays -1 when there are no arguments or no "id". The id arrives as a String and is parsed,
     * so a non-numeric value makes toInt throw.
     */
    private var poiId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val id = it.getString("id")
            poiId = id?.toInt() ?: -1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        (requireActivity() as MainActivity).findViewById<TextView>(R.id.toolbar_title).setText(R.string.arrived)
        (requireActivity() as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

        val view = inflater.inflate(R.layout.fragment_feedback, container, false)

        val flowLayoutManager = FlowLayoutManager()
        flowLayoutManager.setAutoMeasureEnabled(true)

        // With no per-line item limit and centre alignment, the reason chips wrap onto as many
        // centred lines as they need.
        view.findViewById<RecyclerView>(R.id.feedbackrecycler).layoutManager = flowLayoutManager.removeItemPerLineLimit().setAlignment(Alignment.CENTER)

        // The adapter is attached while feedbacks is still empty, so the list shows nothing until
        // the reasons reply arrives.
        view.findViewById<RecyclerView>(R.id.feedbackrecycler).adapter = FeedbackAdapter()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.rate1bn).setOnClickListener(rateListener)
        requireView().findViewById<ImageButton>(R.id.rate2bn).setOnClickListener(rateListener)
        requireView().findViewById<ImageButton>(R.id.rate3bn).setOnClickListener(rateListener)
        requireView().findViewById<ImageButton>(R.id.rate4bn).setOnClickListener(rateListener)
        requireView().findViewById<ImageButton>(R.id.rate5bn).setOnClickListener(rateListener)

        requireView().findViewById<Button>(R.id.sendbn).setOnClickListener {
            sendFeedback()
        }

        requireView().findViewById<TextView>(R.id.backbn).setOnClickListener {
            backToMain()
        }

        // Runs after the listeners are set, so the list fills in whenever the reply comes.
        getFeedbackReasons()
    }

    /**
     * Each star selects itself and every lower star. Tapping the third shows stars 1 to 3 selected
     * and 4 to 5 plain, and sets rate to 3. The tapped view is matched by identity against the
     * buttons found in the current view.
     */
    private val rateListener = View.OnClickListener { view ->
        if (view === this.requireView().findViewById<ImageButton>(R.id.rate1bn)) {
            requireView().findViewById<ImageButton>(R.id.rate1bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate2bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate3bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate4bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate5bn).setBackgroundResource(R.mipmap.ic_rate)
            rate = 1

        } else if (view === this.requireView().findViewById<ImageButton>(R.id.rate2bn)) {
            requireView().findViewById<ImageButton>(R.id.rate1bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate2bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate3bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate4bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate5bn).setBackgroundResource(R.mipmap.ic_rate)
            rate = 2

        } else if (view === this.requireView().findViewById<ImageButton>(R.id.rate3bn)) {
            requireView().findViewById<ImageButton>(R.id.rate1bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate2bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate3bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate4bn).setBackgroundResource(R.mipmap.ic_rate)
            requireView().findViewById<ImageButton>(R.id.rate5bn).setBackgroundResource(R.mipmap.ic_rate)
            rate = 3

        } else if (view === this.requireView().findViewById<ImageButton>(R.id.rate4bn)) {
            requireView().findViewById<ImageButton>(R.id.rate1bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate2bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate3bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate4bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate5bn).setBackgroundResource(R.mipmap.ic_rate)
            rate = 4

        } else if (view === this.requireView().findViewById<ImageButton>(R.id.rate5bn)) {
            requireView().findViewById<ImageButton>(R.id.rate1bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate2bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate3bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate4bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            requireView().findViewById<ImageButton>(R.id.rate5bn).setBackgroundResource(R.mipmap.ic_rate_sel)
            rate = 5

        }
    }

    private fun getFeedbackReasons() {
        ApiHandler.shared.feedbackReasons(object:ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // Only a reply with "success" true is used. Its "data" array replaces feedbacks.
                if(json.getBoolean("success")) {
                    this@FeedbackFragment.feedbacks = json.getJSONArray("data")
                    // Every reason starts unchecked. The adapter and sendFeedback both read
                    // "checked" with getBoolean, which throws if the key is missing.
                    for (i in 0 until this@FeedbackFragment.feedbacks.length()) {
                        feedbacks.getJSONObject(i).put("checked", false)
                    }

                    // The view is gone if the screen was left before this reply; then there is
                    // nothing to refresh. The new array has already replaced feedbacks, so the
                    // adapter reads the fresh data on rebind.
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.feedbackrecycler)
                    if(recyclerView != null) recyclerView.adapter?.notifyDataSetChanged()
                }
            }

            // On failure the list stays empty. Feedback can still be sent, with an empty reason
            // array.
            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                //Do Nothing
            }

        }, requireActivity())

    }

    private fun sendFeedback() {
        // The comment may be empty; it is sent as typed.
        val comment = requireView().findViewById<EditText>(R.id.commenttxt).text.toString()

        val reason:JSONArray = JSONArray()

        // Collects ids of the checked reasons in list order. If the items with ids 4 and 9 are
        // checked, reason becomes [4, 9].
        for(i in 0 until feedbacks.length()) {
            val feedback:JSONObject = feedbacks.getJSONObject(i)
            if(feedback.getBoolean("checked")) {
                reason.put(feedback.getInt("id"))
            }
        }

        // Sends the point id, the comment, the star count and the reason ids in one request.
        ApiHandler.shared.feedback(poiId, comment, rate, reason, object:ApiHandler.ApiHandlerListener {
            override fun onSuccess(name: ApiHandler.Name, json: JSONObject) {
                // A reply with "success" false shows the server's "message" string as a Snackbar,
                // and the user stays on this screen.
                if(json.getBoolean("success")) {
                    backToMain()
                } else {
                    Constant.alert(requireActivity(), json.getString("message"))
                }
            }

            override fun onFailure(name: ApiHandler.Name, url: String, params: JSONObject?, e: VolleyError) {
                // A fragment detached before this reply has no screen to show the alert on.
                activity?.let { Constant.alertConnectionFail(it) }
            }

        }, requireActivity())
    }

    private fun backToMain() {
        // Navigation reopened from the home banner has no search entry below it.
        (requireActivity() as MainActivity).popToFragment(if (NavigationHandler.fromSearch) "search" else "navigate")
    }

    /**
     * An inner class, so it reads and changes the fragment's feedbacks array directly rather than
     * a copy.
     */
    inner class FeedbackAdapter : RecyclerView.Adapter<FeedbackAdapter.FeedbackHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feedback, parent, false)
            return FeedbackHolder(view)
        }

        override fun onBindViewHolder(holder: FeedbackHolder, position: Int) {
            try {
                val feedback = this@FeedbackFragment.feedbacks.getJSONObject(position)
                // The label comes from the "th" key of the item's "name" object. Any missing key
                // throws, the exception is caught below, and the holder keeps whatever it showed
                // before.
                val name = feedback.getJSONObject("name").getString("th")

                holder.feedbacktxt.text = name

                // Checked reasons show white text on the red gradient; unchecked ones show black
                // text on grey.
                if (feedback.getBoolean("checked")) {
                    holder.feedbacktxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                    holder.feedbacktxt.setBackgroundResource(R.drawable.shape_round_gradient_red2)
                } else {
                    holder.feedbacktxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                    holder.feedbacktxt.setBackgroundResource(R.drawable.shape_round_grey2)
                }

            } catch (e: Exception) {
                // Binding errors are only printed to standard output; the list keeps working.
                println("Feedback List: Error ${e.message}")
            }
        }

        override fun getItemCount(): Int {
            return this@FeedbackFragment.feedbacks.length()
        }

        inner class FeedbackHolder(view: View): RecyclerView.ViewHolder(view) {
            val feedbacktxt:TextView = view.findViewById(R.id.feedbacktxt)

            init {
                feedbacktxt.setOnClickListener {
                    // adapterPosition is NO_POSITION while the item has no bound position, for
                    // example during a pending layout. Reading the array then would fail.
                    if(this.adapterPosition != RecyclerView.NO_POSITION) {
                        // Toggles the flag on the shared object in place, so sendFeedback sees the
                        // change without any copy back.
                        val feedback = this@FeedbackFragment.feedbacks.getJSONObject(this.adapterPosition)

                        if (feedback.getBoolean("checked")) {
                            feedback.put("checked", false)
                        } else {
                            feedback.put("checked", true)
                        }

                        // Rebinds every item so the tapped chip picks up its new colours.
                        this@FeedbackAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

    }
}
