# Stand-in (stubs/): GET deals/{id}.json and POST deals.json ({"deal": {...}}, the shape served).
class DealsController < ApplicationController
  accept_api_auth :show, :create
  before_action :require_login

  def show
    deal = Deal.find_by(id: params[:id])
    deal ? render(json: {deal: deal.to_api}) : render_404
  end

  def create
    attributes = params.require(:deal).permit(:name, :price, :currency, status: [:name])
    deal = Deal.new(attributes.except(:status))
    deal.status_name = attributes.dig(:status, :name)
    deal.save ? render(json: {deal: deal.to_api}, status: :created) : render_validation_errors(deal)
  end
end
