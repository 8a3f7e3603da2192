# Stand-in (stubs/): favourite issues and projects of the current user, as the app lists and drops them.
# issues.json?favorited=1 and projects.json?favorited=1 list only them; issue[is_favorited] or
# project[is_favorited] = true/false on an update adds or drops one.
module RedmineAppStandIn
  module Favorites
    def self.prepended(base)
      base.before_action :filter_favorited, only: :index
      base.before_action :update_favorited, only: :update
    end

    private

    # 'issue' or 'project'
    def favorite_kind
      controller_name.singularize
    end

    # FavoriteIssue or FavoriteProject
    def favorites
      "Favorite#{favorite_kind.classify}".constantize
    end

    # Narrows the list with Redmine's own id filter (issue ids joined by ',', project ids by '|');
    # no favourites match nothing.
    def filter_favorited
      return unless params[:favorited] == '1'

      ids = favorites.where(user_id: User.current.id).pluck("#{favorite_kind}_id")
      if favorite_kind == 'issue'
        params[:issue_id] = ids.join(',').presence || '0'
      else
        params[:id] = ids.join('|').presence || '0'
      end
    end

    def update_favorited
      value = params[favorite_kind] && params[favorite_kind][:is_favorited]
      return if value.nil?

      favorite = favorites.find_or_initialize_by(user_id: User.current.id,
                                                 "#{favorite_kind}_id" => instance_variable_get("@#{favorite_kind}").id)
      value.to_s == 'true' ? favorite.save : favorite.destroy
    end
  end
end
