# Stand-in (stubs/): registers (POST push_subscriptions.json, token and platform) and drops
# (DELETE push_subscriptions/{token}.json) a device token of the current user. Sends no pushes.
class PushSubscriptionsController < ApplicationController
  accept_api_auth :create, :destroy
  before_action :require_login

  def create
    subscription = PushSubscription.find_or_initialize_by(token: params[:token])
    subscription.user = User.current
    subscription.platform = params[:platform]
    subscription.save ? render_subscription : render_validation_errors(subscription)
  end

  def destroy
    subscription = PushSubscription.find_by(token: params[:token], user_id: User.current.id)
    return render_404 unless subscription

    subscription.destroy
    render_subscription
  end

  private

  # The host that pushes of this server name, and the user they are for.
  def render_subscription
    render json: {host: Setting.host_name, user_id: User.current.id}
  end
end
