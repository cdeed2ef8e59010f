/*
 * Binds one contact row through data binding and loads its avatar off the main thread. Holders
 * made with a plain view have no binding, so bind does nothing for them. bind chooses between a
 * full rebind and an avatar reload. loadAvatar then picks a source: a remote photo fetch for ids
 * not starting with "internal" whose image number is above zero, a local photo by preferred number
 * for type "LOCAL", or else the default icon. Subscriptions collect in disposables, which are
 * cleared when the row moves to a different contact, so an old photo cannot land on it.
 */
package app.rooms

import android.graphics.Bitmap
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactApi
import app.contacts.ContactLoader
import databinding.ContactItemBinding
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO
import com.evrizo.mobile.android.ui.fragments.AddEditCallDiversionDialog
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable

open class ContactViewHolder : RecyclerView.ViewHolder {
    /**
     * Holds the row's photo subscriptions until the next contact change clears them.
     */
    private val disposables = CompositeDisposable()
    private val binding: ContactItemBinding?
    private val fragment: AddEditCallDiversionDialog?

    constructor(itemView: View, fragment: AddEditCallDiversionDialog?) : super(itemView) {
        binding = null
        this.fragment = fragment
    }

    constructor(binding: ContactItemBinding, fragment: AddEditCallDiversionDialog?) : super(binding.root) {
        this.binding = binding
        this.fragment = fragment
    }

    private fun loadAvatar() {
        val binding = binding ?: return
        if (binding.contact == null) return
        val contactDTO = binding.contact!!
        val contactId = contactDTO.id
        if (contactId != null) {
            // Example: an id starting with "internal", or an image of 0, skips the remote fetch
            // and falls through to the LOCAL check below. An image of 7 is sent as the string "7".
            if (!contactId.startsWith("internal") && contactDTO.image > 0) {
                ContactApi.getInstance(itemView.context).fetchPhoto(contactId, "" + contactDTO.image)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Bitmap> {
                            override fun onSubscribe(d: Disposable) {
                                disposables.add(d)
                                // The default icon shows while the fetch runs, so a reused row
                                // does not keep the previous contact's photo.
                                binding.avatar.setImageDrawable(ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_avatar))
                            }

                            override fun onNext(bitmap: Bitmap) {
                                binding.avatar.setImageBitmap(bitmap)
                            }

                            // A failed remote fetch keeps the default icon that was set on
                            // subscribe.
                            override fun onError(e: Throwable) {}
                            override fun onComplete() {}
                        })
                // Stops the local branch from also loading over the remote photo.
                return
            }
        }
        if ("LOCAL" == contactDTO.type) {
            ContactLoader().loadPhoto(itemView.context, contactDTO.preferredNumber).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Bitmap> {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                            binding.avatar.setImageDrawable(ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_avatar))
                        }

                        override fun onNext(bitmap: Bitmap) {
                            binding.avatar.setImageBitmap(bitmap)
                        }

                        // A failed local load puts back the default icon.
                        override fun onError(e: Throwable) {
                            binding.avatar.setImageDrawable(ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_avatar))
                        }

                        override fun onComplete() {}
                    })
        } else {
            binding.avatar.setImageDrawable(ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_avatar))
        }
    }

    // Rebinds when the contact changes; otherwise reloads only the avatar when its image changed.
    fun bind(contactDTO: ContactDTO) {
        val binding = binding ?: return
        // Worked out before setContact replaces the bound contact. Example: the same id with image
        // 3 and then 5 only reloads the avatar, while the same id and image reloads nothing.
        val updateAvatar = (binding.contact == null || contactDTO.image != binding.contact?.image)
        if (binding.contact == null || contactDTO.id != binding?.contact?.id) {
            // Disposes the old contact's fetches before the new one starts.
            disposables.clear()
            binding.setContact(contactDTO)
            binding.fragment = fragment
            binding.viewHolder = this
            loadAvatar()
        } else if (updateAvatar) {
            binding.setContact(contactDTO)
            loadAvatar()
        }
        // Applies the bindings now rather than on the next frame, then marks every binding to be
        // evaluated again.
        binding.executePendingBindings()
        binding.invalidateAll()
    }

}
