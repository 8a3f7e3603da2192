# Stand-in (stubs/): a device token registered for push messages of one user.
class PushSubscription < ActiveRecord::Base
  belongs_to :user
  validates_presence_of :token
end
