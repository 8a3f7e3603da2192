# Stand-in (stubs/): favourite issues of the current user, as the app lists and drops them.
# issues.json?favorited=1 lists only them; issue[is_favorited]=true/false on an issue update adds or drops one.
module RedmineAppStandIn
  module FavoriteIssues
    def self.prepended(base)
      base.before_action :filter_favorited, only: :index
      base.before_action :update_favorited, only: :update
    end

    private

    # Narrows the list with Redmine's own issue id filter; no favourites match no issue.
    def filter_favorited
      return unless params[:favorited] == '1'

      params[:issue_id] = FavoriteIssue.where(user_id: User.current.id).pluck(:issue_id).join(',').presence || '0'
    end

    def update_favorited
      value = params[:issue] && params[:issue][:is_favorited]
      return if value.nil?

      favorite = FavoriteIssue.find_or_initialize_by(user_id: User.current.id, issue_id: @issue.id)
      value.to_s == 'true' ? favorite.save : favorite.destroy
    end
  end
end
